/*
 * Carries one pile's numbers and quantities between screens as a Parcelable. writeToParcel writes
 * the nine fields in a fixed order. CREATOR rebuilds an object through the private Parcel
 * constructor, which reads them back in that same order. Quantities are floats and every other
 * field is a string.
 */
package pl.com.jalrovia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sub-stock (pile) of a wood stock, as read from c_wood_pos.
 */
public class SubStock implements Parcelable {
    String stockNr;
    String origDocNr;
    String subStockNr;
    float beginQuantity;
    float stockQuantity;
    String artNr;
    String planPoz;
    String planType;
    String activityCd;

    public SubStock(String stockNr, String origDocNr, String subStockNr, float beginQuantity, float stockQuantity,
                    String artNr, String planPoz, String planType, String activityCd) {
        this.stockNr = stockNr;
        this.origDocNr = origDocNr;
        this.subStockNr = subStockNr;
        this.beginQuantity = beginQuantity;
        this.stockQuantity = stockQuantity;
        this.artNr = artNr;
        this.planPoz = planPoz;
        this.planType = planType;
        this.activityCd = activityCd;
    }

    /**
     * Must read in exactly the order writeToParcel writes. Adding, removing or reordering a field
     * in only one of the two methods shifts every later value.
     */
    private SubStock(Parcel in) {
        stockNr = in.readString();
        origDocNr = in.readString();
        subStockNr = in.readString();
        beginQuantity = in.readFloat();
        stockQuantity = in.readFloat();
        artNr = in.readString();
        planPoz = in.readString();
        planType = in.readString();
        activityCd = in.readString();
    }

    public String getStockNr() {
        return stockNr;
    }

    public String getOrigDocNr() {
        return origDocNr;
    }

    public String getSubStockNr() {
        return subStockNr;
    }

    public float getBeginQuantity() {
        return beginQuantity;
    }

    public float getStockQuantity() {
        return stockQuantity;
    }

    public String getArtNr() {
        return artNr;
    }

    public String getPlanPoz() {
        return planPoz;
    }

    public String getPlanType() {
        return planType;
    }

    public String getActivityCd() {
        return activityCd;
    }

    @Override
    public String toString() {
        // Lists that render items by toString, such as the storage list, show only the sub-stock
        // number.
        return subStockNr;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stockNr);
        dest.writeString(origDocNr);
        dest.writeString(subStockNr);
        dest.writeFloat(beginQuantity);
        dest.writeFloat(stockQuantity);
        dest.writeString(artNr);
        dest.writeString(planPoz);
        dest.writeString(planType);
        dest.writeString(activityCd);
    }

    /**
     * Android finds this public static field by the name CREATOR when unparcelling, for example in
     * getParcelableArrayListExtra.
     */
    public static final Parcelable.Creator<SubStock> CREATOR = new Parcelable.Creator<SubStock>() {
        public SubStock createFromParcel(Parcel in) {
            return new SubStock(in);
        }

        public SubStock[] newArray(int size) {
            return new SubStock[size];
        }
    };
}
