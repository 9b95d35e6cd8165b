/*
 * Holds a page layout description: page size, map width and height, dpi, an orientation flag, a
 * list of Param and an Item. Jackson reads and writes it as JSON, and it is passed between Android
 * components as a Parcelable. Unknown JSON keys are kept in additionalProperties and written back
 * as top-level keys. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, so the two must change together.
 */
package pl.com.norveno.android.mapview.maptools.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Null fields are left out of the JSON, and the listed properties are written in this order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "pagesize", "mapwidth", "mapheight", "dpi", "horizontal", "params", "item" })
public class Layout implements Parcelable
{

	@JsonProperty("pagesize")
	private String pagesize;
	@JsonProperty("mapwidth")
	private Integer mapwidth;
	@JsonProperty("mapheight")
	private Integer mapheight;
	@JsonProperty("dpi")
	private Integer dpi;
	@JsonProperty("horizontal")
	private Boolean horizontal;
	@JsonProperty("params")
	private List<Param> params = null;
	@JsonProperty("item")
	private Item item;
	// Ignored as a property so Jackson emits no "additionalProperties" key; the any-getter
	// flattens its entries into top-level keys instead.
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	public static final Parcelable.Creator<Layout> CREATOR = new Creator<Layout>() {

		@Override
		public Layout createFromParcel(Parcel source) {
			return new Layout(source);
		}

		@Override
		public Layout[] newArray(int size) {
			return new Layout[size];
		}
	};

	public Layout() {

	}

	// readValue returns null for a value written as null, so unset fields come back from the round
	// trip as null.
	protected Layout(Parcel in) {
		pagesize = (String) in.readValue(String.class.getClassLoader());
		mapwidth = (Integer) in.readValue(Integer.class.getClassLoader());
		mapheight = (Integer) in.readValue(Integer.class.getClassLoader());
		dpi = (Integer) in.readValue(Integer.class.getClassLoader());
		horizontal = (Boolean) in.readValue(Boolean.class.getClassLoader());
		params = in.readArrayList(Param.class.getClassLoader());
		item = (Item) in.readValue(Item.class.getClassLoader());
		additionalProperties = (Map) in.readValue(Map.class.getClassLoader());
	}

	@JsonProperty("pagesize")
	public String getPagesize() {
		return pagesize;
	}

	@JsonProperty("pagesize")
	public void setPagesize(String pagesize) {
		this.pagesize = pagesize;
	}

	@JsonProperty("mapwidth")
	public Integer getMapwidth() {
		return mapwidth;
	}

	@JsonProperty("mapwidth")
	public void setMapwidth(Integer mapwidth) {
		this.mapwidth = mapwidth;
	}

	@JsonProperty("mapheight")
	public Integer getMapheight() {
		return mapheight;
	}

	@JsonProperty("mapheight")
	public void setMapheight(Integer mapheight) {
		this.mapheight = mapheight;
	}

	@JsonProperty("dpi")
	public Integer getDpi() {
		return dpi;
	}

	@JsonProperty("dpi")
	public void setDpi(Integer dpi) {
		this.dpi = dpi;
	}

	@JsonProperty("horizontal")
	public Boolean getHorizontal() {
		return horizontal;
	}

	@JsonProperty("horizontal")
	public void setHorizontal(Boolean horizontal) {
		this.horizontal = horizontal;
	}

	@JsonProperty("params")
	public List<Param> getParams() {
		return params;
	}

	@JsonProperty("params")
	public void setParams(List<Param> params) {
		this.params = params;
	}

	@JsonProperty("item")
	public Item getItem() {
		return item;
	}

	@JsonProperty("item")
	public void setItem(Item item) {
		this.item = item;
	}

    // Converting to double avoids integer division: a mapwidth of 600 and a mapheight of 800 give
    // 1.333, not 1. Both fields must be set, because unboxing a null Integer throws
    // NullPointerException.
    public double getPortraitOrientationProportions()
    {
    	double height = mapheight.intValue();
    	double width = mapwidth.intValue();
    	return height/width;
    }

    // The inverse of the portrait ratio; the same 600 by 800 map gives 0.75.
    public double getLandscapeOrientationProportions()
    {
    	double height = mapheight.intValue();
    	double width = mapwidth.intValue();
    	return width/height;
    }

	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		// Jackson calls this for each JSON key that has no matching property. A repeated key
		// replaces the earlier value.
		this.additionalProperties.put(name, value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(pagesize);
		dest.writeValue(mapwidth);
		dest.writeValue(mapheight);
		dest.writeValue(dpi);
		dest.writeValue(horizontal);
		dest.writeList(params);
		dest.writeValue(item);
		// Written last, matching the final read in the Parcel constructor.
		dest.writeValue(additionalProperties);
	}

}
