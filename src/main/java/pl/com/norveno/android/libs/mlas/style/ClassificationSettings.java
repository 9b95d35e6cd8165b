/*
 * Carries the choices of a classification style between screens as a Parcelable. The constructor
 * fills four final fields. writeToParcel writes them in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the classification style is built from: the column, the number of classes, their colours
 * and which colour gradient they came from.
 */
public class ClassificationSettings implements Parcelable {

	private final String columnName;
	private final int numberOfClasses;
	private final int[] colors;
	private final int numberOfColor;

	public ClassificationSettings(String columnName, int numberOfClasses, int[] colors, int numberOfColor) {
		this.columnName = columnName;
		this.numberOfClasses = numberOfClasses;
		this.colors = colors;
		this.numberOfColor = numberOfColor;
	}

	/**
	 * Reads in the order writeToParcel writes: string, int, int array, int. Changing one side
	 * without the other mixes up the fields.
	 */
	protected ClassificationSettings(Parcel in) {
		columnName = in.readString();
		numberOfClasses = in.readInt();
		colors = in.createIntArray();
		numberOfColor = in.readInt();
	}

	public String getColumnName() {
		return columnName;
	}

	public int getNumberOfClasses() {
		return numberOfClasses;
	}

	/**
	 * Returns the array itself without copying it, so a caller's change to it shows in this
	 * object.
	 */
	public int[] getColors() {
		return colors;
	}

	/** Position of the colour gradient in the gradient list. */
	public int getNumberOfColor() {
		return numberOfColor;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(columnName);
		dest.writeInt(numberOfClasses);
		dest.writeIntArray(colors);
		dest.writeInt(numberOfColor);
	}

	public static final Creator<ClassificationSettings> CREATOR = new Creator<ClassificationSettings>() {
		@Override
		public ClassificationSettings createFromParcel(Parcel in) {
			return new ClassificationSettings(in);
		}

		@Override
		public ClassificationSettings[] newArray(int size) {
			return new ClassificationSettings[size];
		}
	};
}
