/*
 * Initializes the feature singleton from the test application. It then checks that notes exchange,
 * app updates, surveys, the advanced GPS receiver and online layers are all enabled in this
 * edition.
 */
package pl.com.norveno.android.libs.features;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The edition's feature states come from its own configuration (res/xml/app_features.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppFeaturesTest {

    @Test
    public void thisEditionEnablesTheFeaturesItsJobsNeed() {
        AppFeatures.initInstance(RuntimeEnvironment.getApplication());
        AppFeatures features = AppFeatures.getInstance();

        assertEquals(AppFeatureState.ENABLED, features.stateOfNotesExchange());
        assertEquals(AppFeatureState.ENABLED, features.stateOfAppUpdates());
        assertEquals(AppFeatureState.ENABLED, features.stateOfSurveys());
        assertEquals(AppFeatureState.ENABLED, features.stateOfAdvancedGpsReceiver());
        assertEquals(AppFeatureState.ENABLED, features.stateOfOnlineLayers());
    }
}
