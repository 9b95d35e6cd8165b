package pl.com.norveno.android.libs.mlas.adressforestsearch;

import pl.com.norveno.android.amldata.RecordSelectionInfo;

/**
 * Result of a forest address search: the selection made for the found geometries, or null when
 * nothing was found.
 */
public class AdressSearchResult {

	public final RecordSelectionInfo selectionInfo;

	public AdressSearchResult(RecordSelectionInfo selectionInfo) {
		this.selectionInfo = selectionInfo;
	}

	public boolean isEmpty() {
		return selectionInfo == null || selectionInfo.selectionId == null || selectionInfo.selectionId.length == 0;
	}
}
