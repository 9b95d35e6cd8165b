/*
 * Shows the about screen: the installed version name, clickable links in the developer and
 * external-sources texts, and the licence notes of the stored maps, read from the meta database
 * through the helper that OrmLiteBaseActivity supplies. On first creation, both texts are built
 * from the package manager and the database. After recreation they are taken from the saved
 * Bundle, so the database is not queried again. A click listener on the logo opens a device and
 * app info dialog on the fifth click.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mlas.R;

public class AppAboutActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> {
	private static final boolean DEBUG = false;
	private static final String TAG = AppAboutActivity.class.getSimpleName();

	/**
	 * Bundle keys under which onSaveInstanceState stores the two texts and onCreate reads them
	 * back. Each key must be the same on both sides, or the restored text is null.
	 */
	private static final String VERSION_VIEW_TEXT_KEY = "versionView.Text";
	private static final String EXTERNALSOURCES_VIEW_TEXT_KEY = "externalSourcesView.Text";

	private TextView versionView = null;
	private TextView externalSourcesView = null;
	private TextView externalSourcesHeaderView = null;

	/**
	 * Raw HTML of the licence list, kept beside the view because the view holds the parsed
	 * Spanned, whose toString drops the markup. This string, not the view text, is what gets
	 * saved, so the links survive recreation.
	 */
	private String externalSourcesViewText = null;
	
	/**
	 * counts clicks on the logo; every fifth click shows build info
	 */
	private int logoClickCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_about);
		
		versionView = findViewById(R.id.app_about_app_version);

		TextView developedByView = findViewById(R.id.app_about_app_developed_by);
		externalSourcesView = findViewById(R.id.app_about_external_sources);
		externalSourcesHeaderView = findViewById(R.id.app_about_external_sources_header);
		
		// LinkMovementMethod makes anchors inside these texts react to taps. Without it they are
		// drawn as links but do nothing.
		developedByView.setMovementMethod(LinkMovementMethod.getInstance());
		externalSourcesView.setMovementMethod(LinkMovementMethod.getInstance());
        
        
		// With saved state, the stored strings are reused. The header is shown only when the saved
		// HTML is non-empty, which repeats the choice setExternalDataSources made the first time.
		if (savedInstanceState != null) {
			versionView.setText(savedInstanceState.getString(VERSION_VIEW_TEXT_KEY));
			
			externalSourcesViewText = savedInstanceState.getString(EXTERNALSOURCES_VIEW_TEXT_KEY);
			//TODO: try to use different approach
			@SuppressWarnings("deprecation")
			Spanned spanned = Html.fromHtml(externalSourcesViewText);
			externalSourcesView.setText(spanned);
			
			externalSourcesHeaderView.setVisibility(StringUtils.isNullOrEmpty(externalSourcesViewText) ? View.GONE : View.VISIBLE);
		} else {
			setVersionText();
		      // retrieve data sources for the current map from database
			//setting data sources requires MetaDatabaseHelper to be set
		    	setExternalDataSources();
		}
		
		// Any exception while wiring the logo is swallowed, so the about screen still opens, only
		// without the build info dialog.
		try {
			setUpBuildInfoOnLogoClicks();
		}catch(Exception ignored) {
		}
		
	}

	private void setUpBuildInfoOnLogoClicks() {
		View v = findViewById(R.id.app_about_logo_image);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				logoClickCount++;
				// The dialog needs both the fifth click and a build time other than -1. The
				// counter goes back to zero only after a dialog has been shown.
				if(logoClickCount == 5 && DeviceInfoHelper.getBuildTime() != -1) {
					new AlertDialog.Builder(AppAboutActivity.this)
					.setTitle("Build time")
					.setMessage(DeviceInfoHelper.prepareDeviceInfo(AppAboutActivity.this) + "\n" +
							DeviceInfoHelper.prepareAppInfo(AppAboutActivity.this))
					.setPositiveButton(R.string.ok, null)
					.show();
					logoClickCount = 0;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Each text is saved only if it exists, so a missing view or an HTML string that was never
		// built is simply left out of the Bundle.
		if (versionView != null) {
			outState.putString(VERSION_VIEW_TEXT_KEY, versionView.getText().toString());
		}
		if (externalSourcesViewText != null) {
			outState.putString(EXTERNALSOURCES_VIEW_TEXT_KEY, externalSourcesViewText);
		}

	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Joins every non-null licence from QueryHelper with <br/> so that Html.fromHtml puts one per
	 * line. For example, ["A", null, "B"] becomes "A<br/>B". The separator goes before each
	 * licence but the first, which is detected by sb being non-empty. On SQLException the error is
	 * logged, and whatever was appended before the failure is still shown.
	 */
	private void setExternalDataSources() {
	    StringBuilder sb = new StringBuilder();
        try {
            List<String> licences = QueryHelper.getMapsLicenceInfo(getHelper());
            for (int j = 0; j < licences.size(); j++) {
                String licence = licences.get(j);
                if (licence != null) {
                    if (sb.length() > 0) {
                        sb.append("<br/>");
                    }
                    sb.append(licence);
                }
            }
        }catch (SQLException e) {
            Log.e(TAG, "Cannot read map licences: " + e.getMessage());
        }
        // The header is only ever switched to visible here, when at least one licence was
        // appended.
        if (sb.length() > 0) {
            externalSourcesHeaderView.setVisibility(View.VISIBLE);
        }
        externalSourcesViewText = sb.toString();
        //TODO: try to use different approach
        @SuppressWarnings("deprecation")
		Spanned spanned = Html.fromHtml(externalSourcesViewText);
		externalSourcesView.setText(spanned);
	}

	/**
	 * If the package lookup fails, versionStr stays empty and the view shows just the prefix
	 * followed by a space.
	 */
	private void setVersionText() {
		String versionStr = "";
		try {
			versionStr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "setVersionText(): " + e.getMessage());
			e.printStackTrace();
		}
		versionView.setText(getString(R.string.about_version_prefix) + " " + versionStr);
	}

}
