package pl.com.norveno.android.libs.mlas.adressforestsearch;

/**
 * Forest range (leśnictwo) shown in the first spinner of the forest address search: its address
 * prefix and its name.
 */
public class ForestRangeRecord {

	public final String adress;
	public final String name;

	public ForestRangeRecord(String adress, String name) {
		this.adress = adress;
		this.name = name;
	}
}
