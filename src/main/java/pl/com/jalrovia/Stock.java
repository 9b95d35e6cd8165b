/*
 * Holds a plan entry with its ID, plan fields and a list of SubStock items, and lets it be passed
 * between Android components as a Parcelable. writeToParcel and the private Parcel constructor
 * must handle the fields in the same order (id, plan, planType, groupOfActivities, subStock), and
 * CREATOR connects the two so the platform can rebuild the object.
 */
package pl.com.jalrovia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Stock implements Parcelable {
    /**
     * The ID is final and is the only value toString returns.
     */
    final long id;
    String plan;
    String planType;
    String groupOfActivities;
    ArrayList<SubStock> subStock;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(plan);
        dest.writeString(planType);
        dest.writeString(groupOfActivities);
        // The list is read back with SubStock.CREATOR, so SubStock must be Parcelable as well.
        dest.writeTypedList(subStock);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Stock> CREATOR = new Parcelable.Creator<Stock>() {
        public Stock createFromParcel(Parcel in) {
            return new Stock(in);
        }

        public Stock[] newArray(int size) {
            return new Stock[size];
        }
    };

    public Stock(long id, String plan, String planType, String groupOfActivities, ArrayList<SubStock> subStock) {
        this.id = id;
        this.plan = plan;
        this.planType = planType;
        this.groupOfActivities = groupOfActivities;
        this.subStock = subStock;
    }

    private Stock(Parcel in) {
        this.id = in.readLong();
        this.plan = in.readString();
        this.planType = in.readString();
        this.groupOfActivities = in.readString();
        // A new empty list is created first because readTypedList fills an existing list rather
        // than returning one.
        this.subStock = new ArrayList<>();
        in.readTypedList(subStock, SubStock.CREATOR);
    }

    ArrayList<SubStock> getSubStock() {
        return subStock;
    }

    @Override
    public String toString() {
        // Only the ID is used as the text form.
        return String.valueOf(id);
    }
}
