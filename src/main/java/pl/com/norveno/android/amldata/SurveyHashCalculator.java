/*
 * Builds a signature string from a survey's UUID, creation date, modification date, user, survey
 * method, an empty field and the first point coordinate, then hashes it with SHA-1 and returns the
 * digest as Base64. Each attribute is looked up by type in the supplied list, and a missing one
 * aborts with IllegalStateException. A point geometry that fails to parse only drops the
 * coordinate part from the signature.
 */
package pl.com.norveno.android.amldata;

import android.util.Base64;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class SurveyHashCalculator {
    /**
     * The field order and separators define the hash, so reordering them changes every result. A
     * complete signature has the shape "uuid;created;modified;user;method;;x;y".
     */
    public static String calculateSurveyHash(String layerName, List<LayerAttributeValue> attributesToClear) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final StringBuilder surveySignature = new StringBuilder();

        surveySignature.append(getAttributeValueForType(layerName, attributesToClear, LayerVectorAttributeType.UUID));
        surveySignature.append(";");
        surveySignature.append(getAttributeValueForType(layerName, attributesToClear, LayerVectorAttributeType.CREATE_DATE));
        surveySignature.append(";");
        surveySignature.append(getAttributeValueForType(layerName, attributesToClear, LayerVectorAttributeType.MOD_DATE));
        surveySignature.append(";");
        surveySignature.append(getAttributeValueForType(layerName, attributesToClear, LayerVectorAttributeType.USER));
        surveySignature.append(";");
        surveySignature.append(getAttributeValueForType(layerName, attributesToClear, LayerVectorAttributeType.SURVEY_METHOD));
        surveySignature.append(";");
        // The empty field still produces two consecutive semicolons, so the number of separators
        // before the coordinates stays fixed.
        surveySignature.append(""); // empty field
        surveySignature.append(";");

        try {
			final WKTReader wktReader = new WKTReader();
			final String wktString = getAttributeValueForType(layerName, attributesToClear, LayerVectorAttributeType.POINT);
			final Geometry geometry = wktReader.read(wktString);
				
			surveySignature.append(getFirstCoordStringInWgs(geometry));
		} catch (ParseException e) {
			e.printStackTrace();
		}

        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        // A fixed UTF-8 encoding keeps the digest independent of the platform's default charset.
        final byte[] sbb = surveySignature.toString().getBytes("UTF-8");
        digest.update(sbb, 0, sbb.length);
        // SHA-1 gives 20 bytes, which encode to 28 Base64 characters; NO_WRAP keeps them on one
        // line with no trailing newline.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }

	private static String getFirstCoordStringInWgs(Geometry geometry) {
		// Only the first coordinate is used, x before y, each rounded to 4 decimal places.
		return NumberUtils.roundToDecimalPlaces(geometry.getCoordinates()[0].x, 4) + ";" + NumberUtils.roundToDecimalPlaces(geometry.getCoordinates()[0].y, 4);
	}

    /**
     * Returns the text of the first attribute whose type matches, so later duplicates are ignored;
     * layerName is used only in the error message.
     */
    public static String getAttributeValueForType(String layerName, List<LayerAttributeValue> attributeValues, LayerVectorAttributeType type) {
        for (LayerAttributeValue att : attributeValues) {
            if (att.getAttrType().equals(type)) {
                return att.getAttrTextValue();
            }
        }
        throw new IllegalStateException("Layer '" + layerName + "' definition is invalid. " +
                "No required attribute '" + type.toString() + "'");
    }
}
