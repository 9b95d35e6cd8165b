package pl.com.norveno.android.libs.mlasextension.components;

import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;

/**
 * Go-to object component factory of the Pro edition, registered at start in place of the base
 * one. The Pro go-to component takes the measured objects as targets through the same component.
 */
public class GotoObjectExtendedMapComponentFactory extends GotoObjectMapComponentFactory {

    public GotoObjectExtendedMapComponentFactory() {
    }
}
