/*
 * Runs the main map screen: it builds the map view, starts and stops the shared map component
 * across the lifecycle, and turns results from child screens (settings, layer configuration,
 * attribute table, GPS status) into map actions. Receivers for download-finished and
 * network-change broadcasts, plus the EventBus subscription, are registered in onResume and
 * removed in onPause, so they are live only while the screen is in the foreground. Long map loads
 * set a bit in progressBarVisibleMask, and any set bit animates the action-bar map-picker icon.
 * Settings are read from and written back to the AppProperties singleton, which also carries state
 * between runs, such as the last map placement and a pending downloaded project.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.amldata.TopVectorLoader;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.commons.AppUncaughtExceptionHandler;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.mlas.dialogs.MultibuttonDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.ProjectFilesDisappearedDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapLoaderTask;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewColorFilter;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.tileproviders.BaseTileProvider;
import pl.com.norveno.android.view.OnBackPressedHandler;
import pl.com.norveno.android.view.OnBackPressedMode;

/**
 * Besides being the main screen, the activity is the callback target for the map picker dialog,
 * tile-provider timeouts, the map loader and the GPS info screen, so those components report
 * straight into the methods below.
 */
public class MLasMainActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements
        MapPickerFragment.MapPickerDialogListener, ActionBarProgressDisplay, BaseTileProvider.OnTimeoutListener,
        MapLoaderTask.MapLoaderListener, GpsInfoDelegate {

    public static final int SETTINGS_ACTIVITY_REQUEST = 1;
    /**
     * This value is compared against the result code rather than the request code, so any child
     * screen that returns it makes the activity recreate itself.
     */
    public static final int SETTINGS_SET_LANGUAGE = 100;
    public static final int CHANGE_MAP_LAYER_CONFIG_REQUEST = 1338;
    public static final int ATTRIBUTE_TABLE_ACTIVITY_REQUEST = 10258;
    /**
     * Intent extra whose string, if present when the activity is created, is shown once as a long
     * toast.
     */
    public static final String START_MESSAGE_PARAM = "startMessage";
    public static final String RELOAD_MAP_PARAM = "reloadMap";
    
    protected static final String TAG = "MLasMainActivity";
    protected static final boolean DEBUG = false;
    public static final String DIALOG_TAG = "dialog";

    /**
     * Set from the layout in onCreate and set to null in onDestroy; onStart, onBackPressed,
     * onKeyDown and the menu handlers use it without a null check, so they assume they run between
     * those two calls.
     */
    protected MapView mapView = null;
    /**
     * The map-change menu item; it stays null until onCreateOptionsMenu runs, which is why the
     * progress animation code checks it before use.
     */
    protected MenuItem animatedIcon;
    /**
     * Kept so updateMapMenuLayersVisible can change item visibility later, for example after the
     * map finishes loading.
     */
    protected Menu mapMenu = null;
    
    /**
     * Bitmask of requesters that currently want the busy indicator; each caller owns its own bit,
     * and the icon animates while any bit is set.
     */
    private int progressBarVisibleMask;
    /**
     * Request code for the measure-layer editor; only a RESULT_OK return from it reloads the map
     * renderer.
     */
    protected static final int MEASURE_LAYER_EDITOR_REQUEST = 456;

	/**
	 * Replaced by a fresh receiver on every onResume and unregistered in onPause.
	 */
	private MapEventReceiver mapEventReceiver;
    /**
     * Starts in confirm-to-close mode; onCreate replaces the mode with the stored one, and the
     * settings result can change it again.
     */
    private OnBackPressedHandler backPressedHandler =
    		new OnBackPressedHandler(OnBackPressedMode.CONFIRM_TO_CLOSE);
    
    /**
     * Held in a final field so that the same instance added to the magnifier in onCreate can be
     * removed in onDestroy.
     */
    private final MagnifierPropertyChangeListener magnifierPropertyChangeListener =
    		new MagnifierPropertyChangeListener();
   
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The restart flag is cleared right after the dialog is queued, so the notice appears only
		// on the first creation after the flag was set.
		if(AppProperties.getInstance().getProjectPathIsRestarted()) {
			// Tell the user once that the project files disappeared
			ProjectFilesDisappearedDialog fragment = new ProjectFilesDisappearedDialog();
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Removing an existing dialog with the same tag keeps two copies from stacking when
			// the activity is recreated.
			Fragment prev = fm.findFragmentByTag(ProjectFilesDisappearedDialog.TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.add(fragment, ProjectFilesDisappearedDialog.TAG);
			ft.commit();
			AppProperties.getInstance().setProjectPathIsRestarted(false);
		}
		// The window feature has to be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		MapComponent component = MapComponent.getInstance();
		// The component is a singleton that can outlive this activity; it is started only if it is
		// initialized and not yet running, and onStart repeats the same check.
		if (component.isInitialized() && !component.isStartedComponent()) {
			component.startComponent(this);
		}
		// Set on every creation so that timeout toasts go to the current activity instance.
		component.setOnTimeoutListener(this);
		
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_title_name);
		setContentView(getMainLayoutResourceId());

		// The view is looked up only after setContentView; any layout returned by
		// getMainLayoutResourceId must contain this id.
		mapView = (MapView)findViewById(R.id.geo_main_mapView);

		// A negative stored mode means none was saved, so the default confirm-to-close mode stays
		// in place.
		int backButtonMode = AppProperties.getInstance().getBackButtonMode();
        if(backButtonMode>=0) {
			backPressedHandler.setMode(OnBackPressedMode.valueOf(backButtonMode));
        }
		// Stored settings are applied before the magnifier listener is attached on the next lines,
		// so setting them here does not write them back to AppProperties.
		updateMapViewWithAppProperties();
		
		MapViewMagnifier magnifier = mapView.getMagnifier();
        magnifier.addPropertyChangeListener(magnifierPropertyChangeListener);
		// A saved state exists only when the activity is being recreated; on a fresh start the map
		// keeps its defaults.
		if (savedInstanceState != null) {
			this.recoverZoomButtonsPosition(savedInstanceState);
			mapView.onRestoreInstanceState(savedInstanceState);
		}
		
		// The warning appears when space is below the comfortable level and the user has not
		// chosen to ignore it, or always when space is below the minimum. Example: not sufficient,
		// ignore set, minimum met gives no dialog; minimum not met shows the forced variant.
		if((!StorageHelper.isThereSufficientFreeSpace() && !AppProperties.getInstance().getIgnoreLowDiscSpace()) || !StorageHelper.isThereMinimalAmountOfFreeSpace()) {
			showInsufficientFreeSpaceDialog(!StorageHelper.isThereMinimalAmountOfFreeSpace());
		}

     	// Leftover crash logs in the project folder trigger the crash-report dialog through a
     	// command built by the shared factory container.
     	if (hasUnsentLogs()) {
    		ShowCrashReportDialogCommandFactory factory = CommandFactoryContainer.getInstance().
    				getFactory(ShowCrashReportDialogCommandFactory.class);
    		ShowCrashReportDialogCommand command =
    				(ShowCrashReportDialogCommand) factory.createCommand(getFragmentManager());
    		command.executeCommand();			
    	}

		// The home button opens the about screen instead of navigating up.
     	getActionBar().setDisplayHomeAsUpEnabled(false);
     	getActionBar().setHomeButtonEnabled(true);
     	
     	// getIntent() is checked for null before the extra is read; the message is shown as a long
     	// toast.
     	if(getIntent() != null && getIntent().hasExtra(START_MESSAGE_PARAM)) {
     		Toast.makeText(this, getIntent().getStringExtra(START_MESSAGE_PARAM), Toast.LENGTH_LONG).show();
     	}
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets every resource lookup in this activity use the language
		// chosen through LocaleManager.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // The locale is applied again after any configuration change, because such a change can
        // bring back the system language.
        LocaleManager.setLocale(this);
	}
    
    /**
     * When showImediately is true the message is the forced variant and the "do not show again"
     * box is hidden, so the warning about critically low space cannot be turned off.
     */
    private void showInsufficientFreeSpaceDialog(boolean showImediately) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)
        		this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
        // Inflate the popup layout.
        final View inflatedView = inflater.inflate(R.layout.common_info_not_show_again, null);
        
        TextView helpMessage = ((TextView)inflatedView
				.findViewById(R.id.common_info_not_show_again_helpMessage));
        // The chosen string is formatted with Locale.ENGLISH and gets the human-readable
        // free-space text inserted.
        helpMessage.setText(
        		String.format(Locale.ENGLISH, getString(
        				showImediately? R.string.storage_management_insufficient_space_forced:
        				R.string.storage_management_insufficient_space),
        				StorageHelper.getFreeSpaceHumanReadable()) );

        CheckBox doNotShowThisAgain = ((CheckBox)inflatedView
				.findViewById(R.id.common_info_not_show_again_doNotShowThisAgain));
        doNotShowThisAgain.setChecked(false);
        
        doNotShowThisAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The flag is written on every toggle, so unchecking the box before closing clears
				// it again.
				AppProperties.getInstance().setIgnoreLowDiscSpace(isChecked);
			}
		});
        doNotShowThisAgain.setVisibility(showImediately? View.GONE: View.VISIBLE);
        // A null listener on the neutral button means it only dismisses the dialog.
        dialogBuilder.setIcon(R.drawable.ic_action_warning).setTitle(R.string.dialog_title_warning).
        	setView(inflatedView).
        	setNeutralButton(R.string.close, null).
        	show();
	}

	private void recoverZoomButtonsPosition(Bundle savedInstanceState) {
		// The key is written in onSaveInstanceState; if it is missing, the zoom buttons keep their
		// default placement.
		if (savedInstanceState.containsKey("keyZoomButtonsPosition")) {
			boolean zoomButtonsSide = savedInstanceState.getBoolean("keyZoomButtonsPosition");
			mapView.setZoomButtonsState(zoomButtonsSide);
		}
	}
	
	/**
	 * Looks for files ending in ".mlasLog" under <projectsPath>/<currentProjectName>/logs.
	 */
	private boolean hasUnsentLogs() {
        AppProperties appProperties = AppProperties.getInstance();
		File projectDir = new File(
        		appProperties.getProjectsPath(),
        		appProperties.getCurrentProjectName());
		File[] filesList = new File(projectDir, "logs").
        		listFiles(new FilenameFilter() {
        			@Override
					public boolean accept(File dir, String filename) {
        				return filename.endsWith(".mlasLog");
					}
				});
	    // listFiles returns null when the logs folder does not exist, and that case counts as
	    // having no logs.
	    return filesList != null && filesList.length > 0;
	}

	protected MapView getMapView() {
    	return mapView;
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back presses are handled in order: a running custom map tool takes the press first, then
		// an open toolbar that is not frozen is closed, and only after that does the back handler
		// decide whether to close the screen.
		CustomMapTool tool = mapView.getMapToolExecutor().getExecutingCustomTool();
		if(tool!=null) {
			tool.onBackPressed();
			return;
		}

		if (mapView.getToolbarView().isOpened() && !mapView.getToolbarView().isFrozen()) {
			mapView.getToolbarView().closeToolbarView();
			return;
		}

		// The handler returns false when it does not consume the press, for example when a
		// confirmation is not needed, and the default back behaviour then finishes the activity.
		if(!backPressedHandler.handleOnBackPressed(this)) {
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		if (mapView != null) {
			// The listener is detached before the map view is recycled, and the field is then set
			// to null so that later guarded calls skip the view.
			mapView.getMagnifier().removePropertyChangeListener(magnifierPropertyChangeListener);

			mapView.recycle();
			this.mapView = null;

		}
		super.onDestroy();
	}


    @Override
    protected void onPause()
    {
    	if (mapView != null) {
    		// Any open multi-button dialog is dismissed before the activity pauses; the
    		// transaction itself carries no operations and is committed allowing state loss.
    		FragmentManager fm = mapView.getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
        	Fragment mbfragment = fm.findFragmentByTag(MultibuttonDialogFragment.TAG);
        	if(mbfragment!=null) {
				((DialogFragment)mbfragment).dismiss();
        	}
    		ft.commitAllowingStateLoss();
    	}
    	
		if(mapView != null) {
      		// The map is paused first and its centre is saved right after, so the stored placement
      		// matches the last thing the user saw.
      		mapView.pause();
    		saveLastMapLocation();
    	}
		
        if(networkStateChangeReceiver!=null) {
        	unregisterNetworkStateReceiver();
        }
		// This pairs with registerMapEventReceiver in onResume; only the receiver created by that
		// call is removed.
		if(mapEventReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mapEventReceiver);
		}

		// This pairs with the register call in onResume.
		EventBus.getDefault().unregister(this);
		
    	super.onPause();
    }
    
    /**
     * Stores the map centre x and y, the map resolution for the current scale index, and the
     * reference-system SRID. Nothing is written if the view is not initialized or the centre is
     * invalid, so the previously stored placement is kept.
     */
    private synchronized void saveLastMapLocation()
    {
		if((mapView != null) && mapView.isInitialized()) {
			MapComponent mapComponent = mapView.getMapComponent();
			if(mapComponent!=null) {
	    		MapPoint currentMapCenter = mapComponent.getMapCenter();
	    		if (!currentMapCenter.isInvalid()) {
	    			AppProperties.getInstance().
	    				setLastMapPlacement(
	    						currentMapCenter.x,
	    						currentMapCenter.y,
	    						mapComponent.getMapViewSettings().getMapReferenceSystem().
	    							getScaleResolution(mapComponent.getScaleIndex()),
	    						mapComponent.getMapViewSettings().
	    							getMapReferenceSystem().getSRID());
	    		}
			}
		}    	
    }
	
	/* (non-Javadoc)
	 * @see GpsInfoDelegate#showGpsInfo()
	 */
	@Override
	public void showGpsInfo() {
		Intent intent = new Intent(this, GpsSatelliteStatusActivity.class);
		// The GPS component is started before the status screen opens, and onGpsInfoHidden stops
		// it once that screen returns.
		getMapComponent().getGpsComponent().startComponent(getApplicationContext());

		// This request code must match the one checked in onActivityResult, which stops
		// the GPS component again.
		startActivityForResult(intent, GPS_INFO_REQUEST);
	}

	/* (non-Javadoc)
	 * @see GpsInfoDelegate#onGpsInfoHidden()
	 */
	@Override
	public void onGpsInfoHidden() {
		// Stops the GPS component that showGpsInfo started.
		getMapComponent().getGpsComponent().stopComponent();
	}
	
	//BEGIN notifications
	public int getNotificationID()
	{	
		// Uses the same id as the download service, so that newProjectDialog can cancel the
		// service's notification.
		return SilpDownloadService.NOTIFICATION;
	}
    	  	
	/**
	 * Protected, and created through getMapEventReceiver, so a subclass can supply its own
	 * receiver with more actions and filters.
	 */
	protected class MapEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (SilpDownloadService.BROADCAST_MSG.equals(intent.getAction())) {
				// The extras carry the downloaded project's URI and whether the download was an
				// update; a missing flag counts as a new project.
				String projectUri = intent.getStringExtra("DownloadedProjectUri");
				boolean isUpdate = intent.getBooleanExtra("DownloadedProjectIsUpdate", false);
				newProjectDialog(projectUri, isUpdate);				
			}
		}

		protected List<IntentFilter> getIntentFilters() {
			// Registration loops over this list, so a subclass can return more filters and each
			// one is registered for the same receiver.
			return new ArrayList<IntentFilter>(Arrays.asList(
					new IntentFilter(SilpDownloadService.BROADCAST_MSG)));
		}		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
		
	@Override
    protected void onResume()
    {
        // On resume the map is resumed, the receivers are registered, a download that finished
        // while paused is offered, network changes are watched, and the EventBus subscription is
        // made; onPause undoes each of these.
        super.onResume();
        if (mapView != null) {
        	mapView.resume();
        }
        
        registerMapEventReceiver();
        
        // Broadcasts are received only while resumed, so a project download that finished in the
        // background is picked up here from AppProperties instead.
        checkForRecentlyDownloadedProject();
        
        registerNetworkStateReceiver();
        
        EventBus.getDefault().register(this);
    }

	private void registerNetworkStateReceiver()
	{
        // The manifest component named here is enabled on resume and disabled again in
        // unregisterNetworkStateReceiver, and DONT_KILL_APP keeps the running process alive while
        // its state changes.
        PackageManager pm = getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(this,
            "pl.com.norveno.android.libs.mlas.NetworkStatusChange");
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
                PackageManager.DONT_KILL_APP);
        
        // The in-app receiver listens for the local "networkStateChanged" action.
        final IntentFilter filter = new IntentFilter("networkStateChanged");
        LocalBroadcastManager.getInstance(this).
        	registerReceiver(networkStateChangeReceiver, filter);		
 	}
	
    private void unregisterNetworkStateReceiver()
	{
        PackageManager pm = getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(this,
        		"pl.com.norveno.android.libs.mlas.NetworkStatusChange");
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        LocalBroadcastManager.getInstance(this).
        	unregisterReceiver(networkStateChangeReceiver);		
    }	
    
	private BroadcastReceiver networkStateChangeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(
					CONNECTIVITY_SERVICE));
			// getActiveNetworkInfo returns null when there is no active network, and that case
			// counts as disconnected.
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

			boolean isConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
	
			// When a connection is present, the map's memory cache is cleared and the view
			// redrawn; on disconnect nothing happens. The map component is cleared only if it has
			// been initialized.
			if (isConnected) {
				MapComponent mapComponent = mapView.getMapComponent();
	            if(mapComponent.isInitialized()) {
	            	mapComponent.clearMemoryCache(true);
	            	mapView.invalidateView();
	            }				
			}
	    }
	};    
	
    private void checkForRecentlyDownloadedProject() {
        String projectUri = AppProperties.getInstance().getSilpLastImportedProject();
        // An empty stored URI means there is no pending project to offer.
        if(!StringUtils.isNullOrEmpty(projectUri)) {
        	newProjectDialog(projectUri, AppProperties.getInstance().getSilpLastImportedProjectIsUpdate());
        }
    }

	protected void newProjectDialog(final String projectUri, final boolean isUpdate) {

		// make sure the notification is canceled
    	NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	// The download notification is cancelled first, so it does not stay visible once the user
    	// is asked in-app.
    	notificationManager.cancel(getNotificationID());
    	
    	// Both buttons reset the stored project and update flag, so the same prompt does not come
    	// back on the next resume; only "yes" opens the settings with the project URI.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.silp_config_dialog_silp_title)              
        		.setMessage(R.string.silp_import_finished_message)				
                .setIcon(R.drawable.ic_action_about)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                		if(!StringUtils.isNullOrEmpty(projectUri)) {
                			showSettings(projectUri, isUpdate);
                		}
                		AppProperties.getInstance().setSilpLastImportedProject("");
                		AppProperties.getInstance().setSilpLastImportedProjectIsUpdate(false);
                	}
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                		AppProperties.getInstance().setSilpLastImportedProject("");
                		AppProperties.getInstance().setSilpLastImportedProjectIsUpdate(false);
                	}
                });
		builder.create();
    	builder.show();
    }
    //END Notifications
    
    
    private void registerMapEventReceiver() {    	
    	// The field is overwritten with a new receiver each time, and onPause unregisters
    	// whichever instance is current.
    	mapEventReceiver = this.getMapEventReceiver();
    	List<IntentFilter> intentFilters = mapEventReceiver.getIntentFilters();
    	for(IntentFilter inIntentFilter : intentFilters) {
			LocalBroadcastManager.getInstance(getApplicationContext()).
					registerReceiver(mapEventReceiver, inIntentFilter);    		
    	}    
    }
    
    protected MapEventReceiver getMapEventReceiver() {
    	// Subclasses override this to supply a receiver with their own actions.
    	return new MapEventReceiver();
    }
	

    @Override
    protected void onStart()
    {
    	super.onStart();
    	// mapView is set in onCreate, so it is available here; the component is started only if it
    	// is initialized and not already running.
    	MapComponent mapComponent = mapView.getMapComponent();    	
    	if (mapComponent.isInitialized() && !mapComponent.isStartedComponent()) {
    		mapComponent.startComponent(this);
    	}
    }   
    
    @Override
    protected void onStop()
    {
    	// Stops the singleton component; onStart or onCreate starts it again.
    	MapComponent mapComponent = MapComponent.getInstance();   	
    	if(mapComponent != null) {
    		mapComponent.stopComponent();
    	}
    	super.onStop();
    	
    }
    
    public MapComponent getMapComponent() {
    	return this.mapView.getMapComponent();
    }
	
	//BEGIN Map Schema configuration
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean reloadMapLayerSettings = false;
		// The language result is checked before the request code, whichever screen returned it.
		// Recreation is posted 500 ms later on the main looper, and it is skipped if the activity
		// is already finishing.
		if(resultCode == SETTINGS_SET_LANGUAGE) {
        	//change locale recreate activity!
			if( ! isFinishing() ) {
                android.os.Handler handler = new Handler(getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                }, 500);
	        }
		} else if(GPS_INFO_REQUEST == requestCode) {
			// Posting defers onGpsInfoHidden until the current result callback has returned.
			new Handler().post(new Runnable() {				
				@Override
				public void run() {
					onGpsInfoHidden();					
				}
			});
		} else if (requestCode == CHANGE_MAP_LAYER_CONFIG_REQUEST) {
			// The layer configuration screen can ask for one of three things: zoom to an extent,
			// go to an object, or switch maps. A switch passes the map id to the same callback the
			// picker dialog uses; -1 is used only if the extra is present but holds no int.
			if (resultCode == MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT) {
				zoomToExtent(data);
			} else if (resultCode == AttributeTableActivity.RESULT_GOTO_OBJECT) {
				addGoToObject(data);
			} else if (data != null && data.hasExtra(MapLayerConfigActivity.NEW_MAP_SWITCH_REQUEST)) {
				onFinishMapPickerDialog(data.getIntExtra(MapLayerConfigActivity.NEW_MAP_SWITCH_REQUEST, -1));
			}
		}
		else if (requestCode == SETTINGS_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Outputs the updated results
                Bundle b = data.getExtras();
                if (b == null) {
                	return;
                }
                Iterator<String> iterator = b.keySet().iterator();
                AppProperties appProperties = AppProperties.getInstance();
                while (iterator.hasNext()) {
                	String key = iterator.next();
                	SettingsActivity.BundleResultsTypes type = 
                			SettingsActivity.BundleResultsTypes.valueOf(key);
                	switch (type) {
						case RELOAD_MAP_CONFIG:
							// Only the renderer is reloaded here; cached data is kept.
							mapView.loadMapRenderer();//do not clear cache
							break;
						case DATA_IMPORTED:
							// After an import, the vector cache for the selected map is dropped.
							// If the component is initialized, the selection is cleared and the
							// map zooms to the forest data extent; otherwise a map-picker dialog
							// is queued after the loop.
							CacheManager.clearVectorCacheForMap(
									AppProperties.getInstance().getSelectedMapId());
							MapComponent mapComponent = mapView.getMapComponent();
							if(mapComponent.isInitialized()) {
			    				mapComponent.getSelectionLayerManager().clearSelection();
		    					MapExtent forestDataExtent = LayerUtils.getForestDataExtent();
		    					// A missing or all-zero forest extent falls back to the whole
		    					// extent of the reference system.
		    					if(forestDataExtent == null || forestDataExtent.isEqualZero()){
		    						// fall back to the full extent of the reference system
		    						forestDataExtent = 
		    								mapComponent.getMapViewSettings().
		    								getMapReferenceSystem().getMapExtent();
		    					}
			    				mapComponent.setMapExtent(forestDataExtent, -1);
			    				saveLastMapLocation();
			    				// dont clear measurement cache !
			    				mapComponent.clearMemoryCache(true);
			    			} else {
			    				reloadMapLayerSettings = true;
			    			}
							break;
						case BACKBUTTON_MODE:
                            // The new mode arrives as an int stored under the constant's name, and
                            // it is applied to the handler and saved for the next onCreate.
                            int backButtonMode = b.getInt(SettingsActivity.BundleResultsTypes.BACKBUTTON_MODE.toString());
							backPressedHandler.setMode(OnBackPressedMode.valueOf(backButtonMode));
							appProperties.setBackButtonMode(backButtonMode);
							break;
						case MAGNIFIER_SETTINGS:
							// The magnifier is set from values that the settings screen already
							// saved in AppProperties, not from the bundle.
							MapViewMagnifier magnifier = mapView.getMagnifier();
							magnifier.setMagnification(MapViewMagnifier.Magnification.valueOf(
									appProperties.getMagnifierMagnification()));
							magnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.valueOf(
									appProperties.getMagnifierVisibilityMode()));
							break;
						case COLOR_FILTER:
							// The selected list position is the filter value: it is stored and
							// then mapped to a MapViewColorFilter.
							int itemSelectedPos = b.getInt(SettingsActivity.
										BundleResultsTypes.COLOR_FILTER.toString());
					    	
							appProperties.setColorFilter(itemSelectedPos);
							mapView.setColorFilter(MapViewColorFilter.valueOf(itemSelectedPos));
							break;
						case CLEAR_CACHE:
							mapComponent = mapView.getMapComponent();
				            if(mapComponent.isInitialized()) {
				            	mapComponent.clearMemoryCache(true);
				            	mapView.invalidateView();
				            }		
							break;
						case CLEAR_MEASUREMENTS:
							// Clears the measurement cache as well as the memory cache, then
							// redraws; it does nothing if the component is not initialized.
							mapComponent = mapView.getMapComponent();
				            if(mapComponent.isInitialized()) {
								mapComponent.clearMeasurementCache(true);
				            	mapComponent.clearMemoryCache(true);
				            	mapView.invalidateView();
				            }							
						default:
							break;
					}
                }
            }      
        } else if(requestCode == MEASURE_LAYER_EDITOR_REQUEST) {
        	if(resultCode == Activity.RESULT_OK) {
				mapView.loadMapRenderer();
        	}
        } else if (requestCode == ATTRIBUTE_TABLE_ACTIVITY_REQUEST){
        	if (resultCode == AttributeTableActivity.RESULT_GOTO_OBJECT) {
				addGoToObject(data);
			} else if (resultCode == AttributeTableActivity.RESULT_ZOOM_TO_EXTENT){
				zoomToExtent(data);
			}
        }      
        else {
        	// Final copies let the anonymous hook capture the result; any request code not handled
        	// above is passed on to the map tools once the map view has finished initializing.
        	final int fRequestCode = requestCode;
        	final int fResultCode = resultCode;
        	final Intent fData = data;

        	// pass the result on to the map tools once the map view is initialized
	        mapView.addLateInitializationHook(new MapViewBase.LateInitializationHook() {
	        	
				@Override
				public void lateInitialization() {
					  mapView.getMapToolExecutor().
					  	onParentActivityResult(fRequestCode, fResultCode, fData);
				}
			});
        }
        // This is set only by the DATA_IMPORTED case when the map component was not yet
        // initialized.
        if(reloadMapLayerSettings) {
        	showMapPickerDialog();
        }
	}

	private void zoomToExtent(Intent data) {
		// A null intent or a missing "zoomExtent" extra throws IllegalStateException rather than
		// being ignored.
		if(data == null) {
			throw new IllegalStateException("Zoom to extent requested with null data");
		}
		MapExtent newMapExtent = data.getParcelableExtra("zoomExtent");
		if(newMapExtent == null) {
			throw new IllegalStateException("Cannot zoom to null extent");
		}
		try {
			// The placement is saved only when zoomToExtent returns true; an
			// InvalidExtentException shows a short toast instead.
			if(mapView.getMapComponent().zoomToExtent(newMapExtent)) {
				saveLastMapLocation();
			}
		} catch (InvalidExtentException e) {
			Toast.makeText(this, getString(R.string.invalid_extent), Toast.LENGTH_SHORT).show();
		}
		// The "zoomWithRefresh" extra reloads the renderer whether or not the zoom succeeded.
		if (data.getBooleanExtra("zoomWithRefresh", false)) {
			mapView.loadMapRenderer();
		}
	}
	
	private void addGoToObject(Intent data) {	
		String tableName = data.getStringExtra("gotoObjectTable");
		// Reads the table name, the key (default -1) and the object type name; valueOf throws if
		// the type name is null or not a constant.
		long pkuid = data.getLongExtra("gotoObjectPkuid", -1);
		String goToObjectType = data.getStringExtra("gotoObjectType");
		MLasGotoObjectType type = MLasGotoObjectType.valueOf(goToObjectType);
		
		MapComponent mapComponent = getMapComponent();
		// The object is handed to the goto-point component with the final argument set to true.
		mapComponent.getGotoPointComponent().addGotoObject(tableName, pkuid, type, true);
		
		if (data.getBooleanExtra("zoomWithRefresh", false)) {
			mapView.loadMapRenderer();
		}
	}
	//END Map Schema configuration
    
	protected int getMenuResourceId() {
		return R.menu.map_menu;
	}
	
	/**
	 * Subclasses may return another layout, but it must contain R.id.geo_main_mapView, because
	 * onCreate casts that view to MapView.
	 */
	protected int getMainLayoutResourceId(){
		return R.layout.geo_main;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(getMenuResourceId(), menu);
		animatedIcon = menu.findItem(R.id.map_menu_mapChange);
		
		// The item's action view is replaced with an ImageView whose drawable
		// updateProgressBarVisibility casts to AnimationDrawable. A custom action view does not
		// trigger onOptionsItemSelected, so click and long-click are wired here.
		ImageView mapPicker = (ImageView) LayoutInflater.from(this).inflate(R.layout.menu_item_animated_earth, null);
		animatedIcon.setActionView(mapPicker);
		animatedIcon.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMapPickerDialog();
			}
		});

		animatedIcon.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View buttonView) {
				int [] location = new int[2];
				buttonView.getLocationOnScreen(location);
				// The density is truncated to an int, so the toast is shifted 30 px left at
				// density 1.5 (1 × 30) and 60 px at density 2.0 (2 × 30).
				int density = (int) Resources.getSystem().getDisplayMetrics().density;
				Toast toast = Toast.makeText(buttonView.getContext(), R.string.map_menu_mapPicker, Toast.LENGTH_SHORT);
				// The toast is placed just below the action bar, its x position taken from the
				// icon's position on screen minus the density offset.
				toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0] - density * 30, getActionBar().getHeight());
				toast.show();
				return true;
			}
		});

		mapMenu = menu;
		// The layers item is first shown or hidden when the menu is built, and again after each
		// map load.
		updateMapMenuLayersVisible();
		return true;
	}
	
	//BEGIN Save and restore state on changed configuration	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The zoom-button state is written under the same key that recoverZoomButtonsPosition
		// reads back.
		savedInstanceState.putBoolean("keyZoomButtonsPosition", 
				mapView.isZoomButtonsDefaultState());  
		mapView.onSaveInstanceState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}
	//END Save and restore state on changed configuration
	
	private void updateMapMenuLayersVisible() {
		if (mapMenu == null) {
			return;
		}
		// The layers item is visible only when the map view exists and is initialized.
		boolean enabled = mapView != null && mapView.isInitialized();
		MenuItem item = mapMenu.findItem(R.id.map_menu_layers);
		if (item != null) {
			item.setVisible(enabled);
		}
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item){ 
	    
		int id = item.getItemId();
	    // The home button shows the about screen, matching the up-navigation setup in onCreate.
	    if (id == android.R.id.home) {
	    	showAboutActivity();
	    	return true;
	    }
	    if (id == R.id.map_menu_layers) {
	    	Intent intent = new Intent(this, MapLayerConfigActivity.class);

	    	// The result comes back to the CHANGE_MAP_LAYER_CONFIG_REQUEST branch of
	    	// onActivityResult.
	    	startActivityForResult(intent, CHANGE_MAP_LAYER_CONFIG_REQUEST);
	    	return true;
	    } else if (id == R.id.map_menu_mapChange) {
	    	showMapPickerDialog();
	    	return true;
	    } else if (id == R.id.map_menu_settings) { // 3 dots
	    	showSettings(null, false);
	    	return true;
	    } else if (id == R.id.map_menu_bug_report) {
	    	reportBug();
	    	return true;
	    } else if (id == R.id.map_menu_applicationExit) {
	    	applicationExitConfirmation();
	    	return true;
	    } else if (id == R.id.map_menu_crash_app_for_debug) {
	    	mapView.executeCustomTool(null);
    		return true;
	    }
	    return super.onOptionsItemSelected(item); 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // Volume keys zoom the map one step in or out and are consumed, so they do not change the
	    // system volume while this screen has focus.
	    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	    	mapView.zoomByButton(1);
	    	return true;
	    }
	    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	    	mapView.zoomByButton(-1);
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	private void reportBug() {
		// ACTION_SEND with the message/rfc822 type limits the chooser to mail-capable apps; the
		// recipient comes from the report_email_address resource.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[]{getString(R.string.report_email_address)});

 		// Subject
 		String subjectHeader = getReportSubject(); 		
 		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectHeader);

		String textHeader = getReportHeader();
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, textHeader);

		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.bug_report_dialog_title)));
	}

	/**
	 * Creates the text header for email with bug report.
	 * Application and device descriptions are added only when
	 * the default handler is an AppUncaughtExceptionHandler.
	 */
	private String getReportHeader() {
		final String newLine = "\n";
		String appDescription = "";
		String deviceDescription = "";
		
 		// The text is built in finally, so the header is written even when the handler lookup
 		// fails, although any exception from the try block still propagates afterwards. The result
 		// is the application label, a new line, then the app and device descriptions when present,
 		// two new lines, and the bug description prompt.
 		StringBuilder sb = new StringBuilder();
 		try {
	 		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	 		if(defaultHandler != null &&
	 				defaultHandler instanceof AppUncaughtExceptionHandler) {
			    AppUncaughtExceptionHandler exceptionHandler =
			    		(AppUncaughtExceptionHandler)defaultHandler; 		
			    appDescription = exceptionHandler.appDescription;
			    deviceDescription = exceptionHandler.deviceDescription;
	 		}
 		} finally {
 			sb.append(getString(R.string.bug_report_application));
 			sb.append(newLine);
 			if(!StringUtils.isNullOrEmpty(appDescription)) { 				 				
 				sb.append(appDescription); 				
 			}
 			if(!StringUtils.isNullOrEmpty(deviceDescription)) { 				
 				sb.append(deviceDescription); 				
 			}

 			sb.append(newLine).append(newLine);
 			sb.append(getString(R.string.bug_report_bug_description));
 			sb.append(newLine);
 		}

 		return sb.toString();
	}
	
	/**
	 * Creates subject for email with bug report
	 */
	private String getReportSubject() {
		String appName = null;
 		try {
	 		// When the default handler is not AppUncaughtExceptionHandler, or its name is empty,
	 		// the subject falls back to the application_name string.
	 		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	 		if(defaultHandler != null &&
	 				defaultHandler instanceof AppUncaughtExceptionHandler) {
			    AppUncaughtExceptionHandler exceptionHandler =
			    		(AppUncaughtExceptionHandler)defaultHandler;

			    appName = exceptionHandler.appFullName;
	 		}
 		} 
 		finally {
 			if(StringUtils.isNullOrEmpty(appName)) {
 				appName = getString(R.string.application_name);
 			}
 		}
 		return appName;
	}

	private void showAboutActivity() {
		// The about screen is opened through a command factory from the shared container, with
		// this activity passed as the only context.
		StartAppAboutActivityCommandFactory factory = CommandFactoryContainer.getInstance().
		    	getFactory(StartAppAboutActivityCommandFactory.class);
		StartAppAboutActivityCommand command =
		    	factory.createCommand(new Context[] {this});
		command.executeCommand();
	}

	protected void applicationExitConfirmation() {
		AlertDialog dialog = new AlertDialog.Builder(this)
        	.setTitle(R.string.application_close)              
    		.setMessage(R.string.confirm_close_application_message)				
            .setIcon(R.drawable.ic_launcher)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		// Only the positive button finishes the activity; cancel and tapping outside
            		// just dismiss the dialog.
            		finish();
            	}
            }).create(); //ok/cancel
		dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The GPS button asks for fine location before switching localization on.
		if (mapView != null) {
			// Only the request code and grant results are forwarded; the map view reacts to the
			// outcome of its own location permission request.
			mapView.onRequestPermissionsResult(requestCode, grantResults);
		}
	}

	@Override
	public void onMapLoaded(boolean reloadLayers) {
		// Clears the busy bit that onFinishMapPickerDialog set, then shows the layers menu item
		// now that the map is initialized.
		setMapSchemaBusyUpdate(false);
		updateMapMenuLayersVisible();
	}
    
	public void reloadTopLayers() {
		if (mapView == null) {
			return;
		}
		// Does nothing before onCreate or after onDestroy; otherwise a TopVectorLoader is run with
		// this activity, the database helper and the map view.
		TopVectorLoader mapLoaderTask = new TopVectorLoader(this, getHelper(), mapView);
		mapLoaderTask.execute();
	}	
	
	//BEGIN Map Schema configuration
	protected void showSettings(String projectUri, boolean isUpdate) {
		Intent intent = new Intent(this, SettingsActivity.class);
		// The project URI extra is added only when the URI is non-empty, while the update flag is
		// always sent, false for a plain settings launch.
		if(!StringUtils.isNullOrEmpty(projectUri)) {
			intent.putExtra("DownloadedProjectUri", projectUri);
		}
		intent.putExtra("DownloadedProjectIsUpdate", isUpdate);
		
		startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST);
	}
	
	/**
	 * The picker gets the currently selected map id and shows its add-map button. Any previous
	 * picker is removed first, and the commit allows state loss, because this can also run from
	 * onActivityResult.
	 */
	protected void showMapPickerDialog() {		
		FragmentManager fm = getFragmentManager();
		MapPickerFragment dialogFragment = new MapPickerFragment();
		Bundle args = new Bundle(1);
		int selectedMapId = AppProperties.getInstance().getSelectedMapId();
		args.putInt("selectedMapId", selectedMapId);
		args.putBoolean(MapPickerFragment.SHOW_ADD_MAP_BTN_KEY, true);
		dialogFragment.setArguments(args);
		
		FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(MapPickerFragment.TAG);
        if (prev != null) {
        	ft.remove(prev);
        }
		ft.add(dialogFragment, MapPickerFragment.TAG);
		ft.commitAllowingStateLoss();
	}	

	@Override
	public void onFinishMapPickerDialog(int code) {
		// Choosing the map that is already selected does nothing; for example, selected id 3 and
		// chosen id 3 starts no load and no busy icon.
		if(code != AppProperties.getInstance().getSelectedMapId()) {
			setMapSchemaBusyUpdate(true);
			mapView.loadMapRenderer(code);
		}
	}

	private void setMapSchemaBusyUpdate(boolean value) {
		// Uses bit value 2 of the progress mask as the map-schema requester; onMapLoaded clears
		// it.
		setProgressBarVisibility(2, value);
	}
	//END Map Schema Configuration

    @Override
    public void initializeMapComponents() 
    {    	
    	
    }
    
    public void onLayerDeleted() 
    {
    	    	
    }
    
	private void updateMapViewWithAppProperties() {	
		AppProperties appProperties = AppProperties.getInstance();
				
    	// Applies the same stored color filter and magnifier values that the settings result
    	// branches apply when they change.
    	MapViewColorFilter colorFilter = 
    			MapViewColorFilter.valueOf(appProperties.getColorFilter());
    	mapView.setColorFilter(colorFilter);        	


    	MapViewMagnifier mapViewMagnifier = mapView.getMagnifier();
    	mapViewMagnifier.setMagnification(
    			MapViewMagnifier.Magnification.valueOf(
    					appProperties.getMagnifierMagnification()));
    	mapViewMagnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.valueOf(
    			appProperties.getMagnifierVisibilityMode()));
    	    	
	}
	
	/**
	 * Writes magnifier changes made on the map back to AppProperties: the magnification factor or
	 * the visibility mode, chosen by property name; other property names are ignored.
	 */
	private class MagnifierPropertyChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			AppProperties instance = AppProperties.getInstance();
			if("Magnification".equals(evt.getPropertyName())){
				instance.setMagnifierMagnification(
						((MapViewMagnifier.Magnification)evt.getNewValue()).factor);
			}else if("VisibilityMode".equals(evt.getPropertyName())){
				instance.setMagnifierVisibilityMode(
						((MapViewMagnifier.VisibilityMode)evt.getNewValue()).mode);
			}
		}
	}
	/* ** START ActionBarProgressDisplay **************************************** */
	@Override
	public void setProgressBarVisibility(int requester, boolean visible) {
		// Bits are set with OR and cleared with AND-NOT. Example: with mask 2, showing requester 4
		// makes it 6, and hiding 2 leaves 4, so the icon keeps animating. The icon is updated only
		// when the mask actually changes.
		final int oldValue = progressBarVisibleMask;
		if(visible) {
			progressBarVisibleMask |= requester;
		} else {
			progressBarVisibleMask &= (~requester);
		}
		
		if(oldValue != progressBarVisibleMask) {
			updateProgressBarVisibility();
		}
	}

	
	private void updateProgressBarVisibility() {
		// Any non-zero mask counts as busy, whichever requester set it.
		boolean visible = progressBarVisibleMask!=0;
		if(visible){
			if(animatedIcon != null && animatedIcon.getActionView() != null) {
				AnimationDrawable scanAnimation = (AnimationDrawable) 
						((ImageView)animatedIcon.getActionView()).getDrawable();
				// start is skipped when the animation is already running, so repeated busy
				// requests do not restart it.
				if(!scanAnimation.isRunning()){
					scanAnimation.start();
				}
			}
		}else{
			if(animatedIcon != null && animatedIcon.getActionView() != null) {
				AnimationDrawable scanAnimation = (AnimationDrawable) 
						((ImageView)animatedIcon.getActionView()).getDrawable();
				scanAnimation.stop();
			}
		}
	}
	
	/* ** END ActionBarProgressDisplay **************************************** */
	
	
	/* ** START OnTimeoutListener**************************************** */
	@Override
	public void onServerUnreachable(String serverUrl, String shortName) {
		// runOnUiThread lets the toast be shown whichever thread reports the failure; only the
		// short server name appears in the message.
		final String msg = 
				String.format(getString(R.string.server_unreachable), shortName);
		//show toast
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(MLasMainActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onServerTimeout(String serverUrl, String shortName) {
		// Formatted and shown the same way as onServerUnreachable, using the timeout string.
		final String msg = 
				String.format(getString(R.string.server_timeout), shortName);
		//show toast
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(MLasMainActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/* ** END OnTimeoutListener(s)**************************************** */	
	
}
