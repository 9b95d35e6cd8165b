package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;

/**
 * Zadanie na projekcie, które po zmianie aktywności raportuje do nowej.
 */
public interface ProjectCommonTask {
    void updateContext(Activity context);
}
