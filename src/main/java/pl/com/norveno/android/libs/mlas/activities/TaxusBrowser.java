package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.content.AssetManagerHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * This class simply initialize web view and loads a help file.
 */
public class TaxusBrowser extends Activity {
	private WebView webView;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(
				LocaleManager.updateResources(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_view);
		setTitle(R.string.help);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		webView = (WebView) findViewById(R.id.web_browser_view);
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
		webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            Log.i("WebView","Attempting to load URL: " + url);
	            view.loadUrl(url);
	            return true;
	        }         
		});
		
		// Restoring state skips the asset copy and the start page load below.
		if(savedInstanceState!=null)
			webView.restoreState(savedInstanceState);
		else { 
		    //check if localized user manual exist
		    String localeDir = "help_"+AppProperties.getInstance().getLanguage();
		    if(!isLocalizedUserManual(localeDir)) localeDir = "help_en"; //default
		    
		    //copy help assets to external cache dir (on external storage) so webView loads them as files
		    File imgDir = new File(getExternalCacheDir(), getString(R.string.app_name)+"/img"); //external cache dir and directory for image files
		    File documentationDir = new File(getExternalCacheDir(), getString(R.string.app_name)+"/"+localeDir); //external cache dir and directory for html
		    // Assets are copied only when the language's directory is missing. Once it exists in
		    // the cache, later changes to the assets are not copied.
		    if (!documentationDir.exists()) {
                if (!imgDir.exists())
		    	    imgDir.mkdirs();
                if (!documentationDir.exists())
		    	    documentationDir.mkdirs();
		    	try {
                    if (!imgDir.exists())
			        	imgDir.mkdirs();
		    	    // Images go to one shared "img" directory beside the per-language directories.
		    	    // A copy failure is printed and the language directory removed so the copy is
		    	    // retried on a later launch; the start page is still loaded.
		    	    AssetManagerHelper.copyDirFromAsset(getAssets(), "img", imgDir.getAbsolutePath());
		    	    if (!documentationDir.exists())
			        	documentationDir.mkdirs();
		    	    AssetManagerHelper.copyDirWholePathFromAsset(getAssets(), localeDir, documentationDir.getAbsolutePath());
		    	} catch (IOException e) {
		    	    e.printStackTrace();
		    	    FileHelper.deleteDirectoryWithContent(documentationDir);
		    	}
            }
			webView.loadUrl("file://"+new File(documentationDir, "/tMapHelpIndex.html").getAbsolutePath()); //start page
		}
	}
	
	/**
	 * Method to check if any user manual in current language exist in assets.
	 * @param path path to check
	 * @return 
	 * true - manual exist
	 * false - manual does not exist
	 */
	private boolean isLocalizedUserManual(String path) {
	    try {
			return AssetManagerHelper.dirExist(getAssets(), path);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onBackPressed() {
	    // Back walks the WebView history first and closes the activity only when there is none.
	    if(webView.canGoBack()) {
	        webView.goBack();
	    } else {
	        finish();
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}
}
