/*
 * A Parcelable holder for one identified map feature: a JTS geometry, its item id, layer metadata,
 * a geometry attribute type and a growing list of name/value attributes. The geometry travels
 * through the parcel as WKT text followed by its SRID, and the attribute types travel as their
 * integer index, rebuilt with LayerVectorAttributeType.getAttibuteType. The parcel constructor
 * must read fields in exactly the order writeToParcel writes them. The same applies to the nested
 * attribute class, whose list is written and read as a typed list. Attributes can be added after
 * construction through addAttribute, addAttributes, or the live list returned by getAttributes.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class IdentifiedGeometryObject implements Parcelable {
    private final Geometry geometry;
    private final int layerSrid;
    private final String layerProjText;
    private final long itemId;
    private final String layerName;
    private final String layerDescription;
    private final boolean isMeasurementLayer;
    private final boolean isMonitoringLayer;
    private final LayerVectorAttributeType geometryAttribute;
    private final List<IdentifiedGeometryObjectAttribute> attributes;

    public IdentifiedGeometryObject(final Geometry geometry, long itemId, String layerName,
                                    String layerDescription, int layerSrid, String layerProjText,
                                    LayerVectorAttributeType geometryAttribute, boolean isMeasurementLayer, boolean isMonitoringLayer) {
        this.geometry = geometry;
        this.layerSrid = layerSrid;
        this.layerProjText = layerProjText;
        this.itemId = itemId;
        this.layerName = layerName;
        this.layerDescription = layerDescription;
        this.isMeasurementLayer = isMeasurementLayer;
        this.isMonitoringLayer = isMonitoringLayer;
        this.geometryAttribute = geometryAttribute;

        // Starts empty and is filled later with addAttribute or addAttributes.
        attributes = new ArrayList<>();
    }

    /**
     * Reads fields in the same order writeToParcel writes them: the WKT text and the geometry
     * SRID, then the layer SRID, projection text, item id, name, description, two flag bytes, the
     * attribute-type index and the attribute list.
     */
    protected IdentifiedGeometryObject(Parcel in) {
        WKTReader reader = new WKTReader();
        Geometry geo = null;
        try {
            geo = reader.read(in.readString());
            // JTS WKT text does not carry the SRID, so it is written as a separate int and put
            // back on the parsed geometry.
            geo.setSRID(in.readInt());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        geometry = geo;
        layerSrid = in.readInt();
        layerProjText = in.readString();
        itemId = in.readLong();
        layerName = in.readString();
        layerDescription = in.readString();
        isMeasurementLayer = in.readByte() != 0;
        isMonitoringLayer = in.readByte() != 0;
        // Only the type's index is parcelled, so the mapping from index to
        // LayerVectorAttributeType must be the same on both sides.
        geometryAttribute = LayerVectorAttributeType.getAttibuteType(in.readInt());
        attributes = in.createTypedArrayList(IdentifiedGeometryObjectAttribute.CREATOR);
    }

    public static final Creator<IdentifiedGeometryObject> CREATOR = new Creator<IdentifiedGeometryObject>() {
        @Override
        public IdentifiedGeometryObject createFromParcel(Parcel in) {
            return new IdentifiedGeometryObject(in);
        }

        @Override
        public IdentifiedGeometryObject[] newArray(int size) {
            return new IdentifiedGeometryObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(new WKTWriter().write(geometry));
        dest.writeInt(geometry.getSRID());
        dest.writeInt(layerSrid);
        dest.writeString(layerProjText);
        dest.writeLong(itemId);
        dest.writeString(layerName);
        dest.writeString(layerDescription);
        // Each boolean is written as a single byte of 1 or 0, and the reader treats any non-zero
        // byte as true.
        dest.writeByte((byte) (isMeasurementLayer ? 1 : 0));
        dest.writeByte((byte) (isMonitoringLayer ? 1 : 0));
        dest.writeInt(geometryAttribute.index);
        dest.writeTypedList(attributes);
    }


    /**
     * A single attribute of an identified object, with public mutable fields. It parcels its name,
     * value and description as one three-element string array followed by the type index.
     */
    public static class IdentifiedGeometryObjectAttribute implements Parcelable {
        public LayerVectorAttributeType attributeType;

        public String attributeName;
        public String attributeValue;
        public String attributeDescription;

        public IdentifiedGeometryObjectAttribute(String attributeName, String attributeValue, String attributeDescription,
                                                 LayerVectorAttributeType attributeType){
            this.attributeName = attributeName;
            this.attributeValue = attributeValue;
            this.attributeType = attributeType;
            this.attributeDescription = attributeDescription;
        }

        /**
         * The array must hold exactly three elements to match the writer, and the element order is
         * name, value, description.
         */
        public IdentifiedGeometryObjectAttribute(Parcel in) {
            String[] stringArray = new String[3];
            in.readStringArray(stringArray);
            attributeName = stringArray[0];
            attributeValue = stringArray[1];
            attributeDescription = stringArray[2];
            attributeType = LayerVectorAttributeType.getAttibuteType(in.readInt());
        }

        public static final Creator<IdentifiedGeometryObjectAttribute> CREATOR = new Creator<IdentifiedGeometryObjectAttribute>() {
            @Override
            public IdentifiedGeometryObjectAttribute createFromParcel(Parcel in) {
                return new IdentifiedGeometryObjectAttribute(in);
            }

            @Override
            public IdentifiedGeometryObjectAttribute[] newArray(int size) {
                return new IdentifiedGeometryObjectAttribute[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(new String[]{attributeName,attributeValue,attributeDescription});
            // attributeType must be non-null when parcelling, because its index is read.
            dest.writeInt(attributeType.index);
        }
    }

    public void addAttribute(String attributeName, String attributeValue, String attributeDescription, LayerVectorAttributeType attributeType){
        attributes.add(new IdentifiedGeometryObjectAttribute(attributeName, attributeValue, attributeDescription, attributeType));
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public long getItemId() {
        return itemId;
    }

    public String getLayerName() {
        return layerName;
    }

    public String getLayerProjText() {
        return layerProjText;
    }

    public int getLayerSrid() {
        return layerSrid;
    }

    public String getLayerDescription() {
        return layerDescription;
    }

    public boolean isMeasurementLayer() {
        return isMeasurementLayer;
    }

    public boolean isMonitoringLayer() {
        return isMonitoringLayer;
    }

    public LayerVectorAttributeType getGeometryAttribute() {
        return geometryAttribute;
    }

    /**
     * Returns the internal list itself, so changes made through it change this object.
     */
    public List<IdentifiedGeometryObjectAttribute> getAttributes() {
        return attributes;
    }

    public void addAttributes(IdentifiedGeometryObjectAttribute identifiedGeometryObjectAttribute) {
        attributes.add(identifiedGeometryObjectAttribute);
    }
}
