/*
 * Runs one sync at a time on a worker thread. startSynchronization sets lastState to IN_PROGRESS
 * under the lock and hands the pending start option to synchronize. synchronize walks through
 * login, the key check, withdrawn recommendations, upload and download in that order, broadcasting
 * a step out of STEPS before each stage. Every request goes through post, which opens a JSON POST,
 * adds the session cookie taken from the login answer and gathers status and body into a Response.
 * Each path that ends a run sets lastState before its broadcast, so a screen that binds later can
 * still read why the run stopped. The database opened for a run is closed in finally.
 */
package pl.com.jalrovia.sync.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.commons.NoteSyncProgress;
import pl.com.jalrovia.sync.commons.NoteSynchronizationHelper;
import pl.com.jalrovia.sync.commons.SynchronizationStartParam;
import pl.com.jalrovia.sync.encryption.NotesDecryptor;
import pl.com.jalrovia.sync.encryption.NotesEncryptor;
import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.jalrovia.sync.models.DisabledRecommendation;
import pl.com.jalrovia.sync.models.InsertedNoteTime;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKey;
import pl.com.jalrovia.sync.models.NoteWithKeys;
import pl.com.jalrovia.sync.models.UserModel;
import pl.com.jalrovia.sync.models.UserPublicKey;

/**
 * Exchanges recommendations with the notes sync server. A run logs in with the licence (the
 * server keeps the session in a cookie), checks that the server holds this device's public key,
 * sends the local recommendations encrypted for every user of their forest district, and stores
 * the recommendations other users sent to this user. Received notes already stored here that
 * still differ from the server's copy stop the run for the user's choice (the server's copies wait
 * in the rejected-notes file; REPLACE_INCONSISTENT writes them over the stored ones). Progress and the result go out as global
 * broadcasts "actionProgress" and "actionFinished"; the sync screen binds to read the last state.
 */
public class NotesSynchronizationService extends Service {
    /**
     * Used both as the worker thread's name and as the log tag.
     */
    private static final String TAG = "NotesSynchronization";
    /**
     * In milliseconds, applied to connecting and to each blocking read. A stalled request
     * therefore waits at least 30 s before an IOException ends the run.
     */
    private static final int TIMEOUT = 30000;
    /**
     * This is the denominator of every progress broadcast. Steps 0 to 3 are sent during the run
     * and success sends STEPS itself, so step 4 is never sent.
     */
    private static final int STEPS = 5;

    private final IBinder binder = new LocalBinder();
    /**
     * Unknown JSON properties are ignored, so extra fields in a server answer do not make
     * readValue throw. Every model in a run is read and written through this one mapper.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Declared volatile because the worker thread writes it while the bound screen reads it
     * through getLastState without the lock. Each update replaces the whole object instead of
     * changing it.
     */
    private volatile SynchronizationServiceState lastState =
            new SynchronizationServiceState(SynchronizationServiceState.Status.IDLE, false, null);
    /**
     * Consumed once per run: startSynchronization copies it and resets it to SYNCHRONIZE, so a
     * dialog answer applies only to the run it starts.
     */
    private SynchronizationStartParam startParam = SynchronizationStartParam.SYNCHRONIZE;
    private String licence;
    /**
     * Holds only the name=value part of the login answer's Set-Cookie. It is null after a failed
     * login or when no cookie came back, and then requests go out without a Cookie header.
     */
    private String sessionCookie;

    public class LocalBinder extends Binder {
        /**
         * Hands the bound in-process client this instance, through which it calls
         * startSynchronization and getLastState.
         */
        public NotesSynchronizationService getService() {
            return NotesSynchronizationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Points the helper at the app's files directory before any run reads or writes the
        // disabled or rejected JSON files.
        NoteSynchronizationHelper.setJsonDirectory(getFilesDir());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Keeps the start option and licence. A plain SYNCHRONIZE sets the service back to idle and
     * waits for startSynchronization from the bound screen; the answers to the screen's dialogs
     * start the run at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each extra is optional. An absent one keeps the value from an earlier start, so the
        // licence survives later starts that omit it.
        if (intent != null) {
            if (intent.hasExtra("serviceStartOption")) {
                startParam = (SynchronizationStartParam) intent.getSerializableExtra("serviceStartOption");
            }
            if (intent.hasExtra("notesLicenceLogin")) {
                licence = intent.getStringExtra("notesLicenceLogin");
            }
            // While a run is going, a new option is only stored, and the next startSynchronization
            // picks it up.
            if (lastState.status != SynchronizationServiceState.Status.IN_PROGRESS) {
                if (startParam != SynchronizationStartParam.SYNCHRONIZE) {
                    startSynchronization();
                } else {
                    // a new request (e.g. after a key file was read): the screen that binds starts the run
                    lastState = new SynchronizationServiceState(SynchronizationServiceState.Status.IDLE, false, null);
                }
            }
        }
        return START_NOT_STICKY;
    }

    public SynchronizationServiceState getLastState() {
        return lastState;
    }

    /**
     * Synchronized so the IN_PROGRESS test and the state change happen together, and two callers
     * cannot both start a worker.
     */
    public synchronized void startSynchronization() {
        if (lastState.status == SynchronizationServiceState.Status.IN_PROGRESS) {
            return;
        }
        lastState = new SynchronizationServiceState(SynchronizationServiceState.Status.IN_PROGRESS, false, null);
        final SynchronizationStartParam param = startParam;
        startParam = SynchronizationStartParam.SYNCHRONIZE;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronize(param);
            }
        }, TAG).start();
    }

    private void synchronize(SynchronizationStartParam param) {
        NotesDatabase db = new NotesDatabase(getApplicationContext());
        db.open();
        try {
            progress(0, R.string.notes_sync_progress_login);
            // Login also resets sessionCookie, which every later post in this run depends on.
            UserPublicKey user = login();
            if (user == null) {
                finish(false, getString(R.string.notes_sync_login_failed), null);
                return;
            }
            NoteSettingsPersister.setNotesOwnerID(this, user.getId());
            // The device's push token goes to the server on the session just opened, until it is registered.
            if (!NoteSettingsPersister.getFcmState(this) && sessionCookie != null) {
                startService(new Intent(this, FcmTokenRegistrationService.class)
                        .putExtra(FcmTokenRegistrationService.COOKIE_NAME, "Cookie")
                        .putExtra(FcmTokenRegistrationService.COOKIE_VALUE, sessionCookie));
            }

            progress(1, R.string.notes_sync_progress_keys);
            boolean newKeypair = false;
            String publicKey = NoteSettingsPersister.getPublicKey(this);
            // There are four key cases. A forced registration, or no key on either side, makes a
            // new pair: keys[1] goes out as publicKey, and both halves are saved only after the
            // server answers OK. A missing local key while the server has one, or a local key
            // differing from the server's, stops with KEY_MISMATCH. A local key the server lacks
            // gets registered. Matching keys go straight on.
            if (param == SynchronizationStartParam.FORCE_REGISTRATION
                    || (publicKey == null && user.getPublicKey() == null)) {
                String[] keys = NoteEncryptionHelper.generateKeyPair();
                Map<String, String> body = new HashMap<>();
                body.put("publicKey", keys[1]);
                if (post(R.string.note_sync_path_register_key, body).code != HttpURLConnection.HTTP_OK) {
                    finish(false, getString(R.string.notes_sync_failure), null);
                    return;
                }
                NoteSettingsPersister.setKeys(this, keys[0], keys[1]);
                newKeypair = true;
            } else if (publicKey == null || (user.getPublicKey() != null && !user.getPublicKey().equals(publicKey))) {
                // This stop does not call finish. Its broadcast carries only
                // actionPublicKeyMismatch, with no result or message extras.
                lastState = new SynchronizationServiceState(SynchronizationServiceState.Status.KEY_MISMATCH, false, null);
                Intent intent = new Intent("actionFinished");
                intent.putExtra("actionPublicKeyMismatch", true);
                sendBroadcast(intent);
                return;
            } else if (user.getPublicKey() == null) {
                Map<String, String> body = new HashMap<>();
                body.put("publicKey", publicKey);
                if (post(R.string.note_sync_path_register_key, body).code != HttpURLConnection.HTTP_OK) {
                    finish(false, getString(R.string.notes_sync_failure), null);
                    return;
                }
            }
            // Read after the key step, so a pair generated just above is the one used to unwrap
            // received keys.
            String privateKey = NoteSettingsPersister.getPrivateKey(this);
            boolean detailedLog = false;

            // REMOVE_DISABLED and REPLACE_INCONSISTENT apply a file saved by an earlier run and
            // skip asking the server for withdrawn recommendations. The file is removed
            // afterwards, so a later run does not apply it again.
            if (param == SynchronizationStartParam.REMOVE_DISABLED) {
                File disabledFile = NoteSynchronizationHelper.getDisabledJson();
                if (disabledFile != null && disabledFile.exists()) {
                    db.deleteDisabledRecommendations(new ArrayList<>(Arrays.asList(
                            mapper.readValue(disabledFile, DisabledRecommendation[].class))), detailedLog);
                }
                NoteSynchronizationHelper.removeDisabledJson();
            } else if (param == SynchronizationStartParam.REPLACE_INCONSISTENT) {
                // the user chose the server's copies of the notes that differed from the stored ones
                File rejectedFile = NoteSynchronizationHelper.getRejectedJson();
                if (rejectedFile != null && rejectedFile.exists()) {
                    db.replaceNotes(Arrays.asList(mapper.readValue(rejectedFile, NoteModel[].class)), detailedLog);
                }
                NoteSynchronizationHelper.removeRejectedJson();
            } else {
                // A non-OK answer here is not fatal: the run goes on to sending without checking
                // withdrawn recommendations.
                Response disabledResponse = post(R.string.note_sync_path_disabled, Collections.emptyMap());
                if (disabledResponse.code == HttpURLConnection.HTTP_OK) {
                    List<DisabledRecommendation> disabled = Arrays.asList(
                            mapper.readValue(disabledResponse.body, DisabledRecommendation[].class));
                    // When the database reports something to handle, the list is saved to the
                    // disabled file and the run stops before uploading. A later run started with
                    // REMOVE_DISABLED reads that file back.
                    if (db.shouldHandleDisabledRecommendations(disabled)) {
                        mapper.writeValue(NoteSynchronizationHelper.getDisabledJson(), disabled);
                        // This stop leaves success false and the message null, so the screen must
                        // look at keyDisabledNotes rather than the result extras.
                        lastState = new SynchronizationServiceState(SynchronizationServiceState.Status.FINISHED, false, null);
                        Intent intent = new Intent("actionFinished");
                        intent.putExtra("keyDisabledNotes", true);
                        sendBroadcast(intent);
                        return;
                    }
                }
            }

            progress(2, R.string.notes_sync_progress_sending);
            // These are the notes this owner has to send. With none, the users request and the
            // upload are skipped and the success message reports 0 sent.
            List<NoteModel> toSend = db.getNotesModel(user.getId());
            if (!toSend.isEmpty()) {
                Response usersResponse = post(R.string.note_sync_path_users, Collections.emptyMap());
                if (usersResponse.code != HttpURLConnection.HTTP_OK) {
                    finish(false, getString(R.string.notes_sync_failure), null);
                    return;
                }
                // Every user the server lists goes to the encryptor, whose result pairs each note
                // with the keys for its recipients.
                List<UserModel> users = Arrays.asList(mapper.readValue(usersResponse.body, UserModel[].class));
                List<NoteWithKeys> encrypted = NotesEncryptor.encrypt(toSend, users);
                Response uploadResponse = post(R.string.note_sync_path_upload, encrypted);
                if (uploadResponse.code != HttpURLConnection.HTTP_OK) {
                    finish(false, getString(R.string.notes_sync_failure), null);
                    return;
                }
                // The upload answer's receipts go to the database, which records when each note
                // was stored.
                db.setSaveDate(Arrays.asList(mapper.readValue(uploadResponse.body, InsertedNoteTime[].class)));
            }

            progress(3, R.string.notes_sync_progress_receiving);
            Map<String, Long> since = new HashMap<>();
            // since is the time of the last stored download, in epoch milliseconds. requestTime is
            // taken before the request, so notes reaching the server during the download are
            // fetched again next run rather than missed.
            since.put("since", db.getRecommendationsForMeLastSyncTimestamp().getTime());
            Date requestTime = new Date();
            Response downloadResponse = post(R.string.note_sync_path_download, since);
            if (downloadResponse.code != HttpURLConnection.HTTP_OK) {
                finish(false, getString(R.string.notes_sync_failure), null);
                return;
            }
            // If parsing or any decrypt throws, the catch ends the run before addNotes and before
            // the timestamp moves, so the same batch is requested next time.
            NoteWithKey[] received = mapper.readValue(downloadResponse.body, NoteWithKey[].class);
            NoteModel[] decrypted = new NoteModel[received.length];
            for (int i = 0; i < received.length; i++) {
                decrypted[i] = NotesDecryptor.decrypt(received[i], privateKey);
            }
            String[] guids = new String[decrypted.length];
            for (int i = 0; i < decrypted.length; i++) {
                guids[i] = decrypted[i].getNoteUuid();
            }
            // Read before addNotes so inconsistentNotes can tell notes already stored here from
            // ones this batch creates.
            List<NoteModel> storedBefore = db.getNotesForComparison(guids);
            db.addNotes(decrypted, detailedLog);
            // The timestamp advances even when mismatches are found below, so those notes are not
            // downloaded again. Their server copies then exist only in the rejected file.
            db.setRecommendationsForMeLastSyncTimestamp(requestTime);
            List<NoteModel> inconsistent = inconsistentNotes(decrypted, storedBefore, db.getNotesForComparison(guids));
            if (!inconsistent.isEmpty()) {
                mapper.writeValue(NoteSynchronizationHelper.getRejectedJson(), inconsistent);
                lastState = new SynchronizationServiceState(SynchronizationServiceState.Status.FINISHED, false, null);
                Intent intent = new Intent("actionFinished");
                intent.putExtra("actionNotesMismatch", true);
                sendBroadcast(intent);
                return;
            }

            progress(STEPS, R.string.notes_sync_progress_finished);
            // The format slots take notes sent, then notes received. For example, 3 sent and 2
            // received fill them with 3 and 2.
            finish(true, String.format(getString(R.string.notes_sync_success), toSend.size(), received.length),
                    newKeypair);
        } catch (Exception e) {
            // Any exception, including JSON parse errors and IOExceptions from post, is logged and
            // reported as the generic failure.
            XlogInitialisator.getInstance().log(TAG, e);
            finish(false, getString(R.string.notes_sync_failure), null);
        } finally {
            db.close();
        }
    }

    /**
     * The server's copies of the notes that were already stored here and still differ from the
     * stored ones after addNotes took over what it takes (the recommendation fields and the sync date).
     */
    private static List<NoteModel> inconsistentNotes(NoteModel[] received, List<NoteModel> storedBefore,
                                                     List<NoteModel> storedNow) {
        List<NoteModel> inconsistent = new ArrayList<>();
        for (NoteModel note : received) {
            for (NoteModel stored : storedNow) {
                // Only notes present both before and after addNotes are compared. A note this
                // batch created appears in storedNow but not in storedBefore, so it is skipped.
                // The nested loops cost received times stored comparisons.
                if (stored.getNoteUuid().equals(note.getNoteUuid()) && containsUuid(storedBefore, note.getNoteUuid())) {
                    // the sync date is this device's own, kept to the second
                    stored.setNoteSynchroDate(note.getNoteSynchroDate());
                    // This relies on NoteModel.equals. The copy above changes only the freshly
                    // read storedNow objects, which are dropped after this call.
                    if (!stored.equals(note)) {
                        inconsistent.add(note);
                    }
                }
            }
        }
        return inconsistent;
    }

    /**
     * A linear scan that returns true at the first UUID match. An empty list gives false.
     */
    private static boolean containsUuid(List<NoteModel> notes, String uuid) {
        for (NoteModel note : notes) {
            if (note.getNoteUuid().equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    private void progress(int step, int messageId) {
        Intent intent = new Intent("actionProgress");
        // Step and total travel together inside one NoteSyncProgress extra.
        intent.putExtra("progressStateKey", new NoteSyncProgress(step, STEPS, getString(messageId)));
        sendBroadcast(intent);
    }

    /**
     * newKeypair is a Boolean so error paths can pass null. Null and false both give a false
     * newKeypairGenerated extra; a login failure, for example, reports false.
     */
    private void finish(boolean success, String message, Boolean newKeypair) {
        lastState = new SynchronizationServiceState(SynchronizationServiceState.Status.FINISHED, success, message);
        Intent intent = new Intent("actionFinished");
        intent.putExtra("actionFinishResultKey", success);
        intent.putExtra("actionFinishResultMessageKey", message);
        intent.putExtra("newKeypairGenerated", newKeypair != null && newKeypair);
        sendBroadcast(intent);
    }

    /**
     * Posts the licence as it is; the session cookie of the answer is kept for later requests.
     */
    private UserPublicKey login() throws IOException {
        // Cleared first so a failed login never leaves an earlier session's cookie on this run's
        // later requests.
        sessionCookie = null;
        if (licence == null) {
            return null;
        }
        HttpURLConnection connection = open(R.string.note_sync_path_login);
        // The body is the licence's raw UTF-8 bytes rather than JSON, unlike every other request.
        Response response = send(connection, licence.getBytes("UTF-8"));
        if (response.code != HttpURLConnection.HTTP_OK) {
            return null;
        }
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            // Only the first cookie pair is kept. For "SID=abc; Path=/; HttpOnly", split(";",
            // 2)[0] gives "SID=abc".
            sessionCookie = setCookie.split(";", 2)[0];
        }
        return mapper.readValue(response.body, UserPublicKey.class);
    }

    /**
     * Serializes any body with the shared mapper. Collections.emptyMap() posts {}, which is used
     * for requests that need only the session.
     */
    private Response post(int pathId, Object body) throws IOException {
        HttpURLConnection connection = open(pathId);
        if (sessionCookie != null) {
            connection.setRequestProperty("Cookie", sessionCookie);
        }
        return send(connection, mapper.writeValueAsBytes(body));
    }

    private HttpURLConnection open(int pathId) throws IOException {
        // The path resource is appended directly to the server address, so one of the two strings
        // must supply the slash between them.
        URL url = new URL(getString(R.string.note_sync_server_address) + getString(pathId));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        return connection;
    }

    private static Response send(HttpURLConnection connection, byte[] body) throws IOException {
        try {
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            Response response = new Response();
            response.code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which may be null and then
            // leaves an empty body. Lower codes such as 304 read the normal stream.
            InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    // InputStream.read blocks until at least one byte arrives or the stream ends,
                    // so the loop stops only at -1.
                    while ((read = in.read(buffer)) > 0) {
                        data.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            }
            response.body = data.toByteArray();
            return response;
        } finally {
            // Disconnect runs even when writing or reading throws, and the exception still reaches
            // the caller's catch.
            connection.disconnect();
        }
    }

    /**
     * Holds the status code and the full body bytes. After send the body is never null, at worst
     * an empty array, which readValue rejects by throwing.
     */
    private static class Response {
        int code;
        byte[] body;
    }
}
