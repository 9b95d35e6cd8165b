package pl.com.norveno.android.apps.mlaspro7.start;

import android.app.Application;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.libs.mlas.dropbox.DropboxClientFactory;
import standin.dropbox.DropboxServerStandIn;
import standin.fire.FireServerStandIn;
import standin.monitoring.MonitoringServerStandIn;
import standin.notes.NotesServerStandIn;
import standin.ntrip.NtripCasterStandIn;
import standin.silp.SilpPackageBuilder;
import standin.silp.SilpServerStandIn;
import standin.tcloud.TCloudServerStandIn;
import standin.tiles.TileServerStandIn;

/**
 * The servers the jobs talk to, run by the session as the world runs them for a phone: each
 * stand-in of stubs/standin on this machine, where the app's string resources point or on a port
 * the session prints for the app's settings, with one user. The licence and update servers are
 * started by the session itself.
 */
final class HostServers {

    static final int TILES_PORT = 47213;
    static final int SILP_PORT = 47214;
    static final int FIRE_PORT = 47215;
    static final int NTRIP_PORT = 47216;
    /** The one user of every server that asks for a login. */
    static final String USER = "jan";
    static final String PASSWORD = "tajne";
    /** The notes server knows its users by their licence. */
    static final String NOTES_LICENCE = "LIC-JAN";
    /** The Dropbox user signed in earlier. */
    static final String DROPBOX_TOKEN = "token-of-the-signed-in-user";

    private TileServerStandIn tiles;
    private TCloudServerStandIn tcloud;
    private NotesServerStandIn notes;
    private MonitoringServerStandIn monitoring;
    private SilpServerStandIn silp;
    private FireServerStandIn fire;
    private NtripCasterStandIn ntrip;
    private DropboxServerStandIn dropbox;
    /** Where each server is, for the person to type into the app's settings. */
    private final List<String> addresses = new ArrayList<>();

    void start(Application app) throws Exception {
        // first the Dropbox, whose package build talks on the standard output
        startDropbox(app);
        tiles = new TileServerStandIn(TILES_PORT);
        addresses.add(0, "tiles       " + tiles.baseUrl() + "  (TMS /tms/{z}/{x}/{y}.png, WMTS /wmts, WMS /wms: layers "
                + String.join(", ", TileServerStandIn.WMS_LAYERS) + ")");

        // tCloud: a service over the whole country and one over the mountains, in EPSG:2180
        tcloud = new TCloudServerStandIn(app.getString(R.string.tcloud_get_services_path))
                .start(Uri.parse(app.getString(R.string.tcloud_url)).getPort());
        tcloud.addService("bdl", "Bank Danych o Lasach", 2180, 140000, 120000, 880000, 800000, Arrays.asList(
                new TCloudServerStandIn.Layer("oddzialy", "Oddziały", "Granice oddziałów", 120000, "vector", "POLYGON"),
                new TCloudServerStandIn.Layer("drogi", "Drogi leśne", "", 40000, "vector", "LINE")));
        tcloud.addService("gory", "Lasy górskie", 2180, 200000, 100000, 750000, 250000, Collections.singletonList(
                new TCloudServerStandIn.Layer("szlaki", "Szlaki", "", 1000, "vector", "LINE")));
        addresses.add("tCloud      " + tcloud.baseUrl() + "  (R.string.tcloud_url)");

        notes = new NotesServerStandIn().start(Uri.parse(app.getString(R.string.note_sync_server_address)).getPort());
        notes.addUser(1, NOTES_LICENCE, "Jan Nowak", "01-23");
        addresses.add("notes       " + app.getString(R.string.note_sync_server_address)
                + "  (user by licence " + NOTES_LICENCE + ", forest 01-23)");

        // monitoring import and the measurement upload: one server, where R.string.synchronization_url points
        monitoring = new MonitoringServerStandIn(USER, PASSWORD);
        monitoring.start(Uri.parse(app.getString(R.string.synchronization_url)).getPort());
        addresses.add("monitoring  " + app.getString(R.string.synchronization_url) + "/  (" + USER + " / " + PASSWORD
                + "; measurement upload too)");

        silp = new SilpServerStandIn(USER, PASSWORD);
        silp.start(SILP_PORT);
        addresses.add("SILP        address 127.0.0.1, port " + SILP_PORT + "  (" + USER + " / " + PASSWORD
                + "; RDLP 01, nadleśnictwo 23)");

        fire = new FireServerStandIn().start(FIRE_PORT);
        fire.addUser(USER, PASSWORD, "Jan Nowak");
        addresses.add("fire        " + fire.getAddress() + "  (" + USER + " / " + PASSWORD + ")");

        ntrip = new NtripCasterStandIn(USER, PASSWORD)
                .addMountPoint("STR;KRAK_RTCM3;Krakow;RTCM 3.1;1004(1),1012(1);2;GPS+GLO;ASG-EUPOS;POL;50.06;19.92;1;0;sNTRIP;none;B;N;9600;",
                        new byte[]{(byte) 0xD3, 0, 0})
                .addMountPoint("STR;WARS_RTCM3;Warszawa;RTCM 3.1;1004(1),1012(1);2;GPS+GLO;ASG-EUPOS;POL;52.23;21.01;1;0;sNTRIP;none;B;N;9600;",
                        new byte[]{(byte) 0xD3, 0, 0})
                .addMountPoint("STR;GDAN_RTCM23;Gdansk;RTCM 2.3;1(1),3(10);2;GPS;ASG-EUPOS;POL;54.35;18.65;0;0;sNTRIP;none;B;N;9600;",
                        new byte[]{0x66});
        ntrip.start(NTRIP_PORT);
        addresses.add("NTRIP       address 127.0.0.1, port " + NTRIP_PORT + "  (" + USER + " / " + PASSWORD
                + "; mount points KRAK_RTCM3, WARS_RTCM3, GDAN_RTCM23)");
    }

    void print(PrintStream out) {
        for (String address : addresses) {
            out.println("[host]   " + address);
        }
    }

    /**
     * The Dropbox of a user who signed in earlier, as the Dropbox tests set it up: the token where
     * the picker keeps it, and the SDK's client sent to the stand-in, trusting its certificate (the
     * SDK takes a host without a port, so its https port is turned to the stand-in's on the way out).
     * The folder holds a forest data package (shapefiles and SILP.db) as a zip.
     */
    private void startDropbox(Application app) throws Exception {
        File folder = Files.createTempDirectory("dropbox").toFile();
        File pkg = new File(Files.createTempDirectory("pakiet").toFile(), "n0123prod");
        SilpPackageBuilder.buildPackage(pkg, "n0123prod", 2020, 2022, false, Collections.singletonList("plany"),
                Arrays.asList("01", "02", "03"));
        SilpPackageBuilder.zip(pkg, new File(folder, "n0123prod.zip"));

        File store = new File(Files.createTempDirectory("dropbox-cert").toFile(), "standin.p12");
        char[] password = "standin".toCharArray();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        keytool.waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext serverSsl = SSLContext.getInstance("TLS");
        serverSsl.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        X509TrustManager trust = (X509TrustManager) trustManagers.getTrustManagers()[0];
        SSLContext clientSsl = SSLContext.getInstance("TLS");
        clientSsl.init(null, trustManagers.getTrustManagers(), null);

        dropbox = new DropboxServerStandIn(folder, DROPBOX_TOKEN).start(serverSsl);
        app.getSharedPreferences("dropbox_shared_preferences", 0).edit().putString("dropbox_access_token", DROPBOX_TOKEN).commit();
        final int port = dropbox.getPort();
        Field client = DropboxClientFactory.class.getDeclaredField("sDbxClient");
        client.setAccessible(true);
        client.set(null, new DbxClientV2(DbxRequestConfig.newBuilder("examples-v2-demo")
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClientBuilder()
                        .sslSocketFactory(clientSsl.getSocketFactory(), trust)
                        .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                                .url(chain.request().url().newBuilder().port(port).build()).build()))
                        .build()))
                .build(), DROPBOX_TOKEN, new DbxHost("127.0.0.1", "127.0.0.1", "127.0.0.1", "127.0.0.1")));
        addresses.add("Dropbox     https://127.0.0.1:" + port + "  (signed in; the folder holds n0123prod.zip)");
    }

    void stop() throws Exception {
        for (AutoCloseable server : new AutoCloseable[]{
                tiles == null ? null : tiles::stop, tcloud == null ? null : tcloud::stop,
                notes == null ? null : notes::stop, monitoring == null ? null : monitoring::stop,
                silp == null ? null : silp::stop, fire == null ? null : fire::stop,
                ntrip == null ? null : ntrip::stop, dropbox == null ? null : dropbox::stop}) {
            if (server != null) {
                server.close();
            }
        }
    }

    /** The user manual the update server hands out: a few pages of text, drawn as the app prints. */
    static byte[] userManual() throws Exception {
        PdfDocument document = new PdfDocument();
        Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
        title.setTextSize(28);
        title.setFakeBoldText(true);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(14);
        text.setColor(Color.DKGRAY);
        String[] chapters = {"Mapa i warstwy", "Pozycja GPS i RTK", "Pomiary terenowe", "Dane leśne i notatki"};
        for (int i = 0; i < chapters.length; i++) {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, i + 1).create());
            page.getCanvas().drawText("Instrukcja użytkownika", 60, 80, title);
            page.getCanvas().drawText((i + 1) + ". " + chapters[i], 60, 130, title);
            for (int line = 0; line < 30; line++) {
                page.getCanvas().drawText("Rozdział " + (i + 1) + ", akapit " + (line + 1)
                        + ": opis ekranu i jego przycisków.", 60, 180 + 20 * line, text);
            }
            page.getCanvas().drawText("— " + (i + 1) + " —", 280, 800, text);
            document.finishPage(page);
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        document.writeTo(pdf);
        document.close();
        return pdf.toByteArray();
    }
}
