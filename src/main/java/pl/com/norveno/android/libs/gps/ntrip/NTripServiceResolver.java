package pl.com.norveno.android.libs.gps.ntrip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous resolver for the list of services on NTrip server.
 */
public class NTripServiceResolver {

    private static final String TAG = NTripServiceResolver.class.getSimpleName();
    private static final boolean USE_CACHE = false;
    private static final String SOURCETABLE_KEYWORD = "SOURCETABLE";
    private static final String VALID_NTRIP_SERVICE_PREFIX = "STR;";
    private static final String BACKUP_PATH_SUFFIX = "/sourcetable.txt";
    private static final String PKG_NAME = "pl.com.norveno.android.libs.gps.ntrip";
    private static final int TIMEOUT = 10 * 1000; // 10 seconds to timeout
    private static final long SERVER_CACHE_EXPIRES_IN = 24 * 60 * 60 * 1000; // 24 hours
    private static final String SERVER_PREFIX = "ntrip#";
    private static final String EXPIRES_SUFFIX = "expires";

    private static final String USER_AGENT = "TAXUS IT Android app";

    private final NTripServiceResolverListener listener;
    private final String nTripServer;
    private final int port;
    private final String user;
    private final String pass;
    private final boolean backupPath;

    /**
     * Creates new resolver instance using default path to ntrip sourcetable (using path equal to "/")
     * @param listener request results listener
     * @param nTripServer NTrip server's address
     * @param port NTrip server port
     */
    public NTripServiceResolver(NTripServiceResolverListener listener, String nTripServer, int port, String user, String pass) {
        this(listener, nTripServer, port, user, pass, false);
    }

    /**
     * Creates new resolver instance
     * @param listener request results listener
     * @param nTripServer NTrip server's address
     * @param port NTrip server port
     * @param backupPath if 'true' sourcetable will be resolved form default path: /sourcetable.txt
     */
    public NTripServiceResolver(NTripServiceResolverListener listener, String nTripServer, int port, String user, String pass, boolean backupPath) {
        this.listener = listener;
        this.nTripServer = nTripServer;
        this.port = port;
        this.user = user;
        this.pass = pass;
        this.backupPath = backupPath;
    }

    /**
     * Requests the list of NTrip services at specified NTrip server. Method
     * is asynchronous so the result will be notified by calling appropriate methods from
     * {@link NTripServiceResolverListener} implementation specified for this instance
     */
    public void resolveServices() {
        String key = NTripServiceResolver.SERVER_PREFIX + nTripServer + ":" + String.valueOf(port);
        String ntripExpKey = key + NTripServiceResolver.EXPIRES_SUFFIX;
        long expires = getCacheExpireDate(ntripExpKey);
        List<String> services = getCachedServices(key);
        if (USE_CACHE && expires > System.currentTimeMillis()) {
            listener.nTripServicesResolved(parseServices(services));
        } else {
            NTripServerParams params = new NTripServerParams(nTripServer, port);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            new NTripRequestTask(listener, key, user, pass, backupPath).executeOnExecutor(executor, params);
            executor.shutdown();
        }
    }

    /**
     * Gets cached sourcetable
     * @param key NTrip's shared preferences cache key
     * @return NTrip's sourcetable strings if present or empty array if not in the cache
     */
    private List<String> getCachedServices(String key)
    {
        SharedPreferences pref = listener.getContext().getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        Set<String> storedSet = pref.getStringSet(key, new HashSet<String>());
        return new ArrayList<String>(storedSet);
    }

    /**
     * Gets cached sourcetable expiration
     * @param key NTrip's shared preferences cache key
     * @return cache expiration time or 0L if nothing present in cached ntrip data
     */
    private long getCacheExpireDate(String key) {
        SharedPreferences pref = listener.getContext().getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return pref.getLong(key, 0L);
    }

    /**
     * Parses collection of NTrip sourcetable strings into list of NTrip service objects.
     * Invalid strings are skipped.
     * @param ntripServices NTrip sourcetable strings
     * @return NTrip service objects
     */
    private static List<NTripService> parseServices(List<String> ntripServices) {
        List<NTripService> result = new ArrayList<>(ntripServices.size());
        NTripServiceParser parser = new NTripServiceParser();

        for(String serviceString : ntripServices) {
            NTripService service = parser.fromString(serviceString);
            if(null != service)
                result.add(service);
            else
                Log.w(TAG, "Invalid NTrip service encountered, moving on");
        }

        return result;
    }

    /**
     * Callback for sourcetable result
     */
    public interface NTripServiceResolverListener {

        /**
         * Called when NTrip services has been successfully retrieved
         * from sourcetable
         * @param services collection of NTrip service objects
         */
        void nTripServicesResolved(List<NTripService> services);

        /**
         * Called if an error occurred from NTrip sourcetable resolve request.
         * It may be NTrip specific error or IO error
         */
        void nTripError();

        /**
         * Provides the Context used for the sourcetable cache
         * @implNote object is expected to return always valid non-null Context
         * @return Context object for (Shared)Preferences lookup
         */
        Context getContext();

        /**
         * Called if result sourcetable is invalid.
         * Callback is counterpart of {@link #nTripServicesResolved(List<NTripService>)}
         * and should be called with empty list object.
         */
        void nTripMissingSourceTable();
    }

    /**
     * Async resolver task.
     */
    private static class NTripRequestTask extends AsyncTask<NTripServerParams, Void, List<String>> {
        private final NTripServiceResolverListener listener;
        private final String prefKey;
        private final String user;
        private final String pass;
        private final boolean backupPath;

        public NTripRequestTask(NTripServiceResolverListener listener, String prefKey, String user, String pass, boolean useBackupPath) {
            this.listener = listener;
            this.prefKey = prefKey;
            this.user = user;
            this.pass = pass;
            this.backupPath = useBackupPath;
        }

        @Override
        protected List<String> doInBackground(NTripServerParams... ntripServerParamses) {
            Socket socket = new Socket();
            OutputStream os = null;
            InputStream is = null;
            BufferedReader reader = null;
            List<String> result = null;

            try {
                socket.connect(new InetSocketAddress(ntripServerParamses[0].getHost(), ntripServerParamses[0].getPort()), TIMEOUT);
                os = socket.getOutputStream();
                is = socket.getInputStream();

                // create GET request; CRLF flag makes the encoded value end with "\r\n"
                String authHeader = Base64.encodeToString((user + ':' + pass).getBytes(), Base64.CRLF);

                final String eol = "\r\n";
                String request = null;
                if (backupPath) {
                    request = "GET " + NTripServiceResolver.BACKUP_PATH_SUFFIX + " HTTP/1.0" + eol;
                } else {
                    request = "GET " + "/" + " HTTP/1.0"  + eol;
                }
                request += "User-Agent: " + USER_AGENT + eol;
                request += "Accept: */*"  + eol;
                request += "Connection: close"  + eol;

                if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)) {
                    request += "Authorization: Basic " + authHeader;
                }
                request += eol;

                os.write(request.getBytes());
                os.flush();
                reader = new BufferedReader(new InputStreamReader(is));

                // first line must be the SOURCETABLE header
                result = new ArrayList<>();
                String firstLine = reader.readLine();
                if(firstLine == null || !firstLine.startsWith(NTripServiceResolver.SOURCETABLE_KEYWORD))
                    return result;

                // read sourcetable content
                String line;
                while((line = reader.readLine()) != null) {
                    if (line.startsWith(NTripServiceResolver.VALID_NTRIP_SERVICE_PREFIX)) {
                        result.add(line);
                    }
                }
            } catch (IllegalArgumentException | IOException e) {
                if(null != e.getMessage())
                    Log.e(TAG, e.getMessage());
                result = null;
                // fall-through to resource release part
            } finally {
                try {
                    if(null != reader)
                        reader.close();
                    if(null != os)
                        os.close();
                    socket.close();
                } catch(IOException ex) {
                    if(null != ex.getMessage())
                        Log.e(TAG, ex.getMessage());
                }
            }

            return result;
        }

        // run on UI thread handlers
        @Override
        protected void onPostExecute(List<String> ntripServices) {
            if(null != ntripServices) {
                if(ntripServices.isEmpty()) {
                    if (backupPath) {
                        listener.nTripError();
                    } else {
                        listener.nTripMissingSourceTable();
                    }
                } else {
                    String ntripExpKey = prefKey + NTripServiceResolver.EXPIRES_SUFFIX;
                    long expires = System.currentTimeMillis() + NTripServiceResolver.SERVER_CACHE_EXPIRES_IN;
                    SharedPreferences pref = listener.getContext().getSharedPreferences(NTripServiceResolver.PKG_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putStringSet(prefKey, new HashSet<>(ntripServices));
                    editor.putLong(ntripExpKey, expires);
                    editor.apply();
                    listener.nTripServicesResolved(NTripServiceResolver.parseServices(ntripServices));
                }
            }
            else {
                listener.nTripError();
            }
        }
    }

    /**
     * Param class for async task
     */
    private static final class NTripServerParams {
        private final String host;
        private final int port;

        public NTripServerParams(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }
}
