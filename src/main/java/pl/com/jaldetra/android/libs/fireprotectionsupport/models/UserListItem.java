/*
 * One tracked user's last position, read from JSON by Jackson and passed between Android
 * components as a Parcelable. The public no-argument constructor serves Jackson and the private
 * Parcel constructor serves CREATOR. writeToParcel and the Parcel constructor must handle the
 * fields in the same order.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Last known position of one user of the fire tracking; time in ms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserListItem implements Parcelable {
    private String userLogin;
    private String userName;
    private double latitude;
    private double longitude;
    private long time;

    public UserListItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: two strings, two doubles, then a long. A
     * field added to one must be added at the same position in the other, or every later value is
     * misread.
     */
    private UserListItem(Parcel in) {
        userLogin = in.readString();
        userName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        time = in.readLong();
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Zero, because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userLogin);
        dest.writeString(userName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(time);
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild single instances and arrays of them
     * from a Parcel.
     */
    public static final Parcelable.Creator<UserListItem> CREATOR = new Parcelable.Creator<UserListItem>() {
        public UserListItem createFromParcel(Parcel in) {
            return new UserListItem(in);
        }

        public UserListItem[] newArray(int size) {
            return new UserListItem[size];
        }
    };
}
