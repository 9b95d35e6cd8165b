package pl.com.jalrovia.sync.commons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a synchronization run: position, maximum and the status text shown.
 */
public class NoteSyncProgress implements Parcelable {
    public final int progress;
    public final int max;
    public final String messageId;

    public NoteSyncProgress(int progress, int max, String messageId) {
        this.progress = progress;
        this.max = max;
        this.messageId = messageId;
    }

    private NoteSyncProgress(Parcel in) {
        progress = in.readInt();
        max = in.readInt();
        messageId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(progress);
        dest.writeInt(max);
        dest.writeString(messageId);
    }

    public static final Parcelable.Creator<NoteSyncProgress> CREATOR = new Parcelable.Creator<NoteSyncProgress>() {
        public NoteSyncProgress createFromParcel(Parcel in) {
            return new NoteSyncProgress(in);
        }

        public NoteSyncProgress[] newArray(int size) {
            return new NoteSyncProgress[size];
        }
    };
}
