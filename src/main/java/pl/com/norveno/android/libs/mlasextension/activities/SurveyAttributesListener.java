/*
 * Two callbacks on one layer attribute value: open its multimedia, or add a new multimedia item.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import pl.com.norveno.android.amldata.LayerAttributeValue;

public interface SurveyAttributesListener {

    void openMultimediaAttribute(LayerAttributeValue attribute);

    void addNewMultimediaItem(LayerAttributeValue attribute);
}
