/*
 * Keeps two lists that callers fill one item at a time. The getters return the lists themselves,
 * so callers' changes show in the object. Parcelling writes the columns first and the connectors
 * second.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of a label: attribute columns with the text put between them.
 */
public class LabelContent implements Parcelable {

	public static final Parcelable.Creator<LabelContent> CREATOR = new Parcelable.Creator<LabelContent>() {
		public LabelContent createFromParcel(Parcel in) {
			return new LabelContent(in);
		}

		public LabelContent[] newArray(int size) {
			return new LabelContent[size];
		}
	};

	/**
	 * Both lists are final, so the parcel constructor fills them in place instead of replacing
	 * them.
	 */
	private final List<String> labelColumns = new ArrayList<String>();
	/** text between column i and column i+1 */
	private final List<String> labelsConnectors = new ArrayList<String>();

	public LabelContent() {
	}

	private LabelContent(Parcel in) {
		// readStringList appends into the existing lists in the order writeToParcel wrote them.
		in.readStringList(labelColumns);
		in.readStringList(labelsConnectors);
	}

	public void addLabelColumn(String column) {
		labelColumns.add(column);
	}

	public void addLabelConnector(String connector) {
		labelsConnectors.add(connector);
	}

	public List<String> getLabelColumns() {
		return labelColumns;
	}

	public List<String> getLabelsConnectors() {
		return labelsConnectors;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(labelColumns);
		dest.writeStringList(labelsConnectors);
	}
}
