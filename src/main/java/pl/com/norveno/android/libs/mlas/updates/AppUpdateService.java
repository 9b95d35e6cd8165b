/*
 * Checks a remote XML descriptor for a newer build and reports the outcome through a local
 * broadcast. onHandleIntent reads the caller's ApkVersion from the intent, opens a stream to its
 * apkUrl and hands it to parse, which walks the document with a pull parser. readData iterates the
 * root's children and getApkVersion builds a candidate from each apk element. readInt, readString,
 * getApkVersion and skip each return with the parser on the end tag of the element they consumed.
 * The first candidate that compareVersion reports as UPDATE_AVAILABLE or UPDATE_NOT_AVAILABLE
 * decides the answer, and the broadcast carries that candidate or null plus an AppUpdateResult.
 */
package pl.com.norveno.android.libs.mlas.updates;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.R;

public class AppUpdateService extends IntentService {

    private static final String TAG = AppUpdateService.class.getSimpleName();
    private static final boolean DEBUG = false;
    public static final String BROADCAST_UPDATE_KEY = "broadcastUpdateKey";
    public static final String RESULT_STATE_KEY = "resultStateKey";

    @Override
    protected void attachBaseContext(final Context base) {
        // Resources come from the context returned by LocaleManager.updateResources, so the
        // getString call in readData resolves against it.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    public AppUpdateService() {
        // The name passed to IntentService names its worker thread.
        super(AppUpdateService.class.getSimpleName());
    }

    /**
     * nextTag moves to the root start tag, skipping any prolog whitespace. The stream is closed
     * here whether parsing succeeds or throws; returns the remote version when an update applies,
     * otherwise null.
     */
    public ApkVersion parse(ApkVersion apkVersion, InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off, so getName returns the raw tag names the helpers
            // compare against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the XML declaration or use its
            // default.
            parser.setInput(in, null);
            parser.nextTag();
            return readData(apkVersion, parser);
        } finally {
            in.close();
        }
    }

    /**
     * Precondition: the parser is on the root start tag, whose name must equal the xml_tag_name
     * string resource or require throws. The loop covers only direct children until the root's end
     * tag; non-apk children are skipped whole. VERSION_NOT_MATCH moves on to the next apk element,
     * so with three apk entries where the first two give VERSION_NOT_MATCH, the third decides. If
     * none decides, null is returned.
     */
    private ApkVersion readData(ApkVersion apkVersion, XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, getString(R.string.xml_tag_name));
        while(parser.next() != XmlPullParser.END_TAG) {
            // Text and whitespace between child elements are ignored; only start tags are handled.
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if(name.equals("apk")) {
                ApkVersion apkVersionRemote = getApkVersion(parser);
                switch(apkVersion.compareVersion(apkVersionRemote)) {
                    case UPDATE_AVAILABLE:
                        return apkVersionRemote;
                    case UPDATE_NOT_AVAILABLE:
                        return null;
                    case VERSION_NOT_MATCH:
                        break;
                }
            } else {
                skip(parser);
            }
        }
        return null;
    }

    /**
     * Called on an apk start tag; reads its children in any order and returns when next reaches
     * the apk end tag. Missing children leave the defaults, versionCode 0 and null strings, a
     * repeated child overwrites the earlier value, and unknown children are skipped.
     */
    private ApkVersion getApkVersion(XmlPullParser parser) throws XmlPullParserException, IOException {
        int versionCode = 0;
        String version = null;
        String appCode = null;
        String apkUrl = null;
        while(parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if(name.equals("version_code")) {
                versionCode = readInt(parser, "version_code");
            } else if(name.equals("app_version")) {
                version = readString(parser, "app_version");
            } else if(name.equals("app_code")) {
                appCode = readString(parser, "app_code");
            } else if(name.equals("address")) {
                apkUrl = readString(parser, "address");
            } else {
                skip(parser);
            }
        }
        return new ApkVersion(versionCode, version, appCode, apkUrl);
    }

    private int readInt(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        // Empty or non-numeric text is reported as XmlPullParserException.
        int result;
        try {
            // Integer.valueOf does not trim, so text such as " 12 " also fails here and is
            // rewrapped below.
            result = Integer.valueOf(readText(parser));
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Invalid " + tag, parser, e);
        }
        parser.require(XmlPullParser.END_TAG, null, tag);
        return result;
    }

    private String readString(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tag);
        return result;
    }

    /**
     * Called on a start tag. If the next event is text, it is returned and nextTag moves to the
     * end tag; for an empty element such as <address/> the next event is already the end tag and
     * "" is returned.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if(parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the whole current element, nested children included, leaving the parser on its
     * matching end tag. depth counts open elements: for <a><b/></a> it goes 1, then 2 on b's
     * start, 1 on b's end, 0 on a's end.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if(parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while(depth != 0) {
            switch(parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When the feature is not ENABLED no network request is made and the else branch reports
        // UPDATE_NOT_AVAILABLE with a null version.
        if(AppFeatures.getInstance().stateOfAppUpdates().equals(AppFeatureState.ENABLED)) {
            // The caller must supply its own ApkVersion under ApkVersion.TAG; its apkUrl is opened
            // and parsed as the XML descriptor.
            ApkVersion apkVersion = intent.getParcelableExtra(ApkVersion.TAG);
            ApkVersion apkVersionRemote = null;
            InputStream in = null;
            AppUpdateResult result;
            try {
                in = new URL(apkVersion.apkUrl).openStream();
                apkVersionRemote = parse(apkVersion, in);
                // parse returns null both when the descriptor says no update and when no apk
                // element decided, and both become UPDATE_NOT_AVAILABLE.
                result = apkVersionRemote == null ? AppUpdateResult.UPDATE_NOT_AVAILABLE : AppUpdateResult.UPDATE_AVAILABLE;
            } catch (XmlPullParserException e) {
                // Malformed or unexpected XML is reported with the same CONNECTION_ERROR result as
                // a network failure.
                result = AppUpdateResult.CONNECTION_ERROR;
                e.printStackTrace();
            } catch (IOException e) {
                result = AppUpdateResult.CONNECTION_ERROR;
                e.printStackTrace();
            } finally {
                // A failure while closing here replaces any earlier result, UPDATE_AVAILABLE
                // included, with CONNECTION_ERROR while apkVersionRemote stays set.
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        result = AppUpdateResult.CONNECTION_ERROR;
                        e.printStackTrace();
                    }
                }
            }
            // Receivers registered with LocalBroadcastManager for this action get the remote
            // version or null under ApkVersion.TAG and the result under RESULT_STATE_KEY.
            Intent intentBroadcast = new Intent(BROADCAST_UPDATE_KEY);
            intentBroadcast.putExtra(ApkVersion.TAG, apkVersionRemote);
            intentBroadcast.putExtra(RESULT_STATE_KEY, result);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
        } else {
            Intent intentBroadcast = new Intent(BROADCAST_UPDATE_KEY);
            // The cast selects the Parcelable overload of putExtra, so the null extra has an
            // unambiguous type.
            intentBroadcast.putExtra(ApkVersion.TAG, (ApkVersion) null);
            intentBroadcast.putExtra(RESULT_STATE_KEY, AppUpdateResult.UPDATE_NOT_AVAILABLE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
        }
    }
}
