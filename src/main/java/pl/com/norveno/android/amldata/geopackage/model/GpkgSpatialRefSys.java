/*
 * Holds one validated spatial reference system entry: name, numeric id, defining organization and
 * its code, a definition text and a description. The constructor assigns all fields and then
 * validates, so every instance has every field except description set.
 */
package pl.com.norveno.android.amldata.geopackage.model;

import android.text.TextUtils;

import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;

public class GpkgSpatialRefSys {
	public final String srsName;
	public final Integer srsId;
	public final String organization;
	public final Integer organizationCoordsysId;
	public final String definition;
	public final String description;
	public GpkgSpatialRefSys(String srsName, Integer srsId,
			String organization, Integer organizationCoordsysId,
			String definition, String description)
			throws GpkgContentInvalidException {
		super();
		this.srsName = srsName;
		this.srsId = srsId;
		this.organization = organization;
		this.organizationCoordsysId = organizationCoordsysId;
		this.definition = definition;
		this.description = description;
		validateMe();
	}

	private void validateMe() throws GpkgContentInvalidException {
		if (TextUtils.isEmpty(srsName) || TextUtils.isEmpty(organization) || TextUtils.isEmpty(definition) || srsId == null || organizationCoordsysId == null){
			// Only the first missing field is reported, in the order srsName, organization,
			// definition, srsId, organizationCoordsysId; with all strings set and both ids null
			// the message is "empty field srsId".
			throw new GpkgContentInvalidException("empty field "+(!TextUtils.isEmpty(srsName)?(!TextUtils.isEmpty(organization)?(!TextUtils.isEmpty(definition)?(srsId == null?"srsId":"organizationCoordsysId"):"definition"):"organization"):"srsName"));
		}
	}
}
