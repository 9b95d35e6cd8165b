package pl.com.norveno.android.libs.mlas.updates;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One APK version: the local one (apkUrl is the address of the update descriptor) or one read from
 * an <apk> entry of the descriptor (apkUrl is the address of the APK).
 */
public class ApkVersion implements Parcelable {

    public static final String TAG = ApkVersion.class.getSimpleName();

    public final int versionCode;
    public final String version;
    public final String appCode;
    public final String apkUrl;

    public ApkVersion(int versionCode, String version, String appCode, String apkUrl) {
        this.versionCode = versionCode;
        this.version = version;
        this.appCode = appCode;
        this.apkUrl = apkUrl;
    }

    protected ApkVersion(Parcel in) {
        versionCode = in.readInt();
        version = in.readString();
        appCode = in.readString();
        apkUrl = in.readString();
    }

    /**
     * Compares this (local) version with a remote entry. An entry of another application code does
     * not match; otherwise a higher version code is an update.
     */
    public AppUpdateResult compareVersion(ApkVersion remote) {
        if(remote == null || appCode == null || !appCode.equals(remote.appCode))
            return AppUpdateResult.VERSION_NOT_MATCH;
        return remote.versionCode > versionCode ? AppUpdateResult.UPDATE_AVAILABLE : AppUpdateResult.UPDATE_NOT_AVAILABLE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(version);
        dest.writeString(appCode);
        dest.writeString(apkUrl);
    }

    public static final Creator<ApkVersion> CREATOR = new Creator<ApkVersion>() {
        @Override
        public ApkVersion createFromParcel(Parcel in) {
            return new ApkVersion(in);
        }

        @Override
        public ApkVersion[] newArray(int size) {
            return new ApkVersion[size];
        }
    };
}
