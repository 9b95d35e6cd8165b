package pl.com.norveno.android.amldata.dataimport;

import pl.com.norveno.android.amldata.silp.SilpImportOptions;

/**
 * One kind of wood data that an update package brings, with the year range it covers and the result
 * of checking it against the project's data.
 */
public class AMLDatabaseWoodUpdateItem {
	public SilpImportOptions importOption;
	public int from;
	public int to;
	public AMLDatabaseImportResult result;

	public AMLDatabaseWoodUpdateItem(SilpImportOptions importOption, int from, int to,
			AMLDatabaseImportResult result) {
		this.importOption = importOption;
		this.from = from;
		this.to = to;
		this.result = result;
	}
}
