package pl.com.norveno.android.amldata.silp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.silp.SilpServerStandIn;

/** A project asked from the SILP server and fetched with the session cookie. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SilpProjectDownloadTest {

    private SilpServerStandIn server;
    private int port;

    @Before
    public void setUp() throws Exception {
        server = new SilpServerStandIn("jan", "tajne");
        port = server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void serverBuildsTheRequestedProjectAndServesItToTheSession() throws Exception {
        // Asks for package n0123prod with the years given as negative strings, map table wydz_pol,
        // kinds plany and magazyn, and forestry 01.
        SilpPackageLink link = new MLasForestryService().getProjectLink("http://127.0.0.1/", port, "jan", "tajne",
                "n0123prod", "-2020", "-2021", new String[]{"wydz_pol"}, new String[]{"plany", "magazyn"},
                new String[]{"01"});
        assertNotNull(link);
        assertEquals(SilpServerStandIn.COOKIE_NAME, link.getCookie().first);

        // The link is a path, joined to host and port here.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + link.getLink()).openConnection();
        connection.setRequestProperty("Cookie", link.getCookie().first + "=" + link.getCookie().second);
        assertEquals(200, connection.getResponseCode());
        List<String> entries = new ArrayList<>();
        String mlas = null;
        try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Drops everything up to the first '/', so "dir/SILP.db" becomes "SILP.db". A name
                // without '/' gives indexOf −1, and +1 keeps the whole name.
                entries.add(entry.getName().substring(entry.getName().indexOf('/') + 1));
                if (entry.getName().endsWith(".mlas")) {
                    // readAll stops at the end of the current entry, because ZipInputStream.read
                    // returns −1 there.
                    mlas = new String(readAll(zip), "UTF-8");
                }
            }
        }
        // negative years ask for an update of plans and stock in 2020-2021, without the map
        assertTrue(entries.toString(), entries.contains("SILP.db"));
        assertTrue(entries.toString(), entries.contains("n0123prod.mlas"));
        // Exactly two entries, so no map-table file is in the package.
        assertEquals(2, entries.size());
        assertTrue(mlas, mlas.contains("update=true") && mlas.contains("from=2020") && mlas.contains("to=2021")
                && mlas.contains("data=plany;magazyn"));

        // Same path with no Cookie header.
        HttpURLConnection anonymous = (HttpURLConnection) new URL("http://127.0.0.1:" + port + link.getLink()).openConnection();
        assertEquals(401, anonymous.getResponseCode());
    }

    @Test
    public void wrongPasswordGivesNoLink() {
        // Wrong password "zle" for user jan.
        assertNull(new MLasForestryService().getProjectLink("127.0.0.1", port, "jan", "zle", "n0123prod", "2020",
                "2021", new String[0], new String[]{"plany"}, new String[]{"01"}));
    }

    @Test
    public void databaseNameGivenDirectlyIsTheOneAsked() {
        // A name passed to the constructor comes back unchanged from getDbName.
        assertEquals("n0123prod", new SilpConfiguration("http://127.0.0.1/", port, "jan", "n0123prod").getDbName());
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns −1.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        while ((r = in.read(buf)) != -1) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }
}
