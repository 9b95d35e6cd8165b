package pl.com.norveno.android.apps.mlaspro7.activities;

import android.view.Menu;
import android.view.MenuItem;

import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.apps.mlaspro7.activities.commands.StartAppLicenseActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.AppAboutActivity;

/**
 * About screen of this edition: the base about screen plus the licence screen in its menu.
 */
public class MLasProAboutActivity extends AppAboutActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_pro_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about_pro_menu_licence) {
            new StartAppLicenseActivityCommand(this).executeCommand();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
