/*
 * Runs a two-stage project import as a bound service. A ProjectCreatorTask asks
 * MLasForestryService for a package link on a background thread and turns it into a full URL. Back
 * on the main thread it prepares the cache and Downloads/mLas folders and starts a
 * SilpDownloadTask, whose callbacks report through a single notification. On success the output
 * path and update flag are saved to AppProperties and sent as a local broadcast, and the service
 * stops itself. addTask, cancelImport and isImportInProgress are synchronized on the service and
 * share the two task fields; onCreate must run first because it obtains the notification manager.
 */
package pl.com.norveno.android.amldata.silp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.util.SilpDownloadTask;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SilpDownloadService extends Service {

	private static final String TAG = SilpDownloadService.class.getSimpleName();
	
	/** zadanie tworzenia projektu na serwerze*/
	private ProjectCreatorTask projectCreatorTask;
	
	/** zadanie pobierania projektu*/
	private SilpDownloadTask downloadTask;
	
	/** powiadomienia*/
	private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate and fetched again in initNotification; clearNotification relies on it
     * being set before any call.
     */
    private NotificationManager notificationManager;

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();	
	
	/**
	 * Same-process clients call getService after binding, then use addTask, cancelImport and
	 * isImportInProgress directly on the returned instance.
	 */
	public class LocalBinder extends Binder {
		public SilpDownloadService getService(){
			return SilpDownloadService.this;
		}
	}
	
	/**
	 * Action of the local broadcast sent after a successful download; the two keys below name its
	 * extras.
	 */
	public static final String BROADCAST_MSG = SilpDownloadService.class.getCanonicalName();
	public static final String DOWNLOADED_PROJECT_URI = "DownloadedProjectUri";
	public static final String DOWNLOADED_PROJECT_IS_UPDATE_URI = "DownloadedProjectIsUpdate";
	/**
	 * A string resource id reused as the notification id, so every notify and cancel in this class
	 * targets the same single notification.
	 */
	public static final int NOTIFICATION = R.string.silp_import_notification_title;
	
	/**
	 * Copied from the latest config in addTask and read later by the download callback and the
	 * broadcast, so it reflects the most recent request.
	 */
	private boolean isUpdate = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	@TargetApi(11)
	public void onCreate() {
		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// Removes a notification left with the same id by an earlier run of the service.
		clearNotification();
		
		super.onCreate();
	}
	
	/**
	 * && binds tighter than ||, so this is true when the creator task is running, or when the
	 * download task exists, has been executed and is running.
	 */
	public synchronized boolean isImportInProgress(){
		return projectCreatorTask != null
				&& projectCreatorTask.getStatus() == AsyncTask.Status.RUNNING
				|| downloadTask != null
				&& downloadTask.isExecuted()
				&& downloadTask.getTaskState() == AsyncTask.Status.RUNNING;
	}
	
	/**
	 * Tasks are cancelled and cleared only while an import is in progress; finished tasks stay
	 * referenced. stopSelf runs whenever stopService is true, whether or not anything was
	 * cancelled.
	 */
	public synchronized void cancelImport(boolean stopService){
		if(isImportInProgress()){
			if(projectCreatorTask != null){
				if(projectCreatorTask.getStatus() != AsyncTask.Status.FINISHED)
					if(!projectCreatorTask.isCancelled())
						projectCreatorTask.cancel(true);
				
				projectCreatorTask = null;
			}
			
			if(downloadTask != null){
				downloadTask.cancel();
				downloadTask = null;
			}
			
			clearNotification();
		}
		
		if(stopService)
			stopSelf();
	}
	
	
    private void initNotification() {
    	notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	
    	// Notification channels exist only from API 26; the same channel id is passed to the
    	// builder below.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		NotificationChannel channel = new NotificationChannel("m_las_channel_id_01", "Silp Service", NotificationManager.IMPORTANCE_HIGH);
    		channel.setDescription("Surveys Backup");
    		notificationManager.createNotificationChannel(channel);
    	}

        this.notificationBuilder = new NotificationCompat.Builder(this, "m_las_channel_id_01");
        // Starts with an indeterminate progress bar while the server generates the project.
        notificationBuilder.setContentTitle(getString(NOTIFICATION))
        	.setTicker(getString(R.string.silp_data_generating_project))
	        .setContentText(getString(R.string.silp_data_generating_project))
	        .setProgress(100, 100, true)
	        .setSmallIcon(R.drawable.ic_stat_notify)
	        .setOnlyAlertOnce(true);
        Notification n = notificationBuilder.build();
        // FLAG_NO_CLEAR stops the user from swiping the notification away while generation is
        // running.
        n.flags = n.flags | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(NOTIFICATION, n);
    }

    @TargetApi(16)
	private void updateNotification(String info, int percent, boolean removeProgress, boolean autoCancel){
        notificationBuilder.setTicker(info);
        notificationBuilder.setContentText(info);
        // A percent of -1 or lower removes the bar (max 0). The final success and failure calls
        // pass -1, true, true: no bar, clearable, and dismissed on tap.
        if (percent > -1) {
			notificationBuilder.setProgress(100, percent, false);
        }
        else{
        	notificationBuilder.setProgress(0, 0, false);
        }
        Notification info_notification = notificationBuilder.build();
        
        // Progress updates pass removeProgress false, which keeps the notification non-clearable
        // during the download.
        if (!removeProgress)
            info_notification.flags = info_notification.flags | Notification.FLAG_NO_CLEAR;
		
		if(autoCancel)
			info_notification.flags = info_notification.flags | Notification.FLAG_AUTO_CANCEL;
        
        notificationManager.notify(NOTIFICATION, info_notification);
	}
	
	
	@TargetApi(11)
	public synchronized void addTask(SilpImportConfig config){
		clearNotification();
		
		this.isUpdate = config.isUpdate();
		
		if(projectCreatorTask == null)
			projectCreatorTask = new ProjectCreatorTask();
		else {
			cancelImport(false);
			projectCreatorTask = new ProjectCreatorTask();
		}
		
		// From API 11, the thread pool executor keeps this task from queueing behind other
		// AsyncTasks on the default serial executor.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			projectCreatorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SilpImportConfig[]{config});
		else
			projectCreatorTask.execute(new SilpImportConfig[]{config});
	}
	
	/**
	 * asynchroniczne tworzenie projektu danych przez serwis Silp
	 */
	private class ProjectCreatorTask extends AsyncTask<SilpImportConfig, Void, SilpPackageLink> {
		private static final String MLAS_DOWNLOAD_DIR = "mLas";
		
		@Override
		protected void onPreExecute() {
			initNotification();
			super.onPreExecute();
		}
		
		@Override
		protected SilpPackageLink doInBackground(SilpImportConfig... params) {
			SilpPackageLink packageLink;
			MLasForestryService service = new MLasForestryService();

			SilpImportConfig config = params[0];

			String fromDate, toDate;
			
			// For updates both values are sent negated, e.g. 5 becomes "-5"; otherwise they are
			// sent unchanged.
			if(config.isUpdate()){
				fromDate = String.valueOf(config.getFromDate() * -1);
				toDate = String.valueOf(config.getToDate() * -1);
			}
			else{
				fromDate = String.valueOf(config.getFromDate());
				toDate = String.valueOf(config.getToDate());
			}
			
			packageLink = service.getProjectLink(config.getSilpConfig().getAddress(),
					config.getSilpConfig().getPort(),
					config.getSilpConfig().getLogin(),
					config.getSilpConfig().getPass(),
					config.getSilpConfig().getDbName(),
					fromDate,
					toDate,
					config.getSelectedLayers(),
					config.getDataOptions(),
					config.getForestries());
			
			// A null result makes onPostExecute show the failure notification.
			if(isCancelled() || packageLink == null || packageLink.getLink() == null)
				return null;
			
			try {
				if (config.silpConfig.getAddress().endsWith("/")){
					String addr = config.silpConfig.getAddress().substring(0, config.silpConfig.getAddress().length() - 1);
					packageLink.setUrl(new URL(addr + ":" + config.silpConfig.getPort() + packageLink.getLink()));
				}
				else
					packageLink.setUrl(new URL(config.silpConfig.getAddress() + ":" + config.silpConfig.getPort() + packageLink.getLink()));
			} catch (MalformedURLException e1) {
				// A malformed URL is treated like a missing link.
				e1.printStackTrace();
				return null;
			}

			return packageLink;
		}

		@Override
		protected void onPostExecute(SilpPackageLink link) {
			// Runs on the main thread; after cancellation nothing is downloaded and the
			// notification is left to cancelImport.
			if(isCancelled())
				return;
			
			// The notification stays clearable and is dismissed on tap.
			if(link == null){
				updateNotification(getString(R.string.silp_data_project_download_failed), -1, true, true);
				return;
			}

			String downloadsRoot = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
			File internalMlasDownloadDir = new File(downloadsRoot, MLAS_DOWNLOAD_DIR);

			if(!internalMlasDownloadDir.exists())
				internalMlasDownloadDir.mkdirs();
			
			
			// URL.getFile keeps the path plus any query, and the split keeps the segment after the
			// last '/'. For example, "/dl/proj.zip;x=1" gives "proj.zip;x=1", and
			// simplifyMlasPackageName then cuts it to "proj.zip".
			String file = "";
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('/');
			
			splitter.setString(link.getUrl().getFile());
			
			// the last path segment is the package file name
			while (splitter.hasNext())
				file = splitter.next();
			
			file = simplifyMlasPackageName(file);
            
            File cache = prepareCacheDir();
			// The mLas cache folder is deleted and recreated, so each download starts in an empty
			// folder.
			File mLasCacheDir = new File(cache, MLAS_DOWNLOAD_DIR);
			if (mLasCacheDir.exists()){
				FileHelper.justDeleteItProperly(mLasCacheDir);
			}
			mLasCacheDir.mkdirs();

			// Two target files share the same name: one in the cache folder and one under
			// Downloads/mLas. The server cookie is passed as a one-element list.
			downloadTask = new SilpDownloadTask(
					link.getUrl(), 
					new File[]{new File(mLasCacheDir, file), new File(internalMlasDownloadDir, file)},
					Collections.singletonList(link.getCookie()), 
					new downloadFeedback());
			
			SilpDownloadService.this.downloadTask.sslAllowAll(false);

			// The field is assigned before execute, so isImportInProgress and cancelImport can see
			// the download task.
			downloadTask.execute();
		}

		/**
		 * getExternalCacheDir returns null when external storage is unavailable; the internal
		 * cache is used then.
		 */
		private File prepareCacheDir() {
			File externalCacheDir = getExternalCacheDir();
			if (externalCacheDir == null) {
				externalCacheDir = getCacheDir();
			}
			return externalCacheDir;
		}
	}

    /**
     * Returns the text before the first ';', or the input unchanged when there is none; ";x"
     * yields an empty string.
     */
    public static String simplifyMlasPackageName(String file){
		if(file.contains(";"))
			file = file.split(";")[0];
		
		return file;
    }
	
	/**
	 * Receives SilpDownloadTask callbacks and turns them into notification updates and final
	 * results.
	 */
	private class downloadFeedback implements SilpDownloadTask.DownloadFeedback {
		
		@Override
		public void onDownloadProgress(int downloaded, int total) {
			// Progress updates keep the notification non-clearable and without auto-cancel.
			updateNotification(getString(R.string.silp_data_project_download_progress), getPercent(downloaded, total), false, false);
		}

		@TargetApi(11)
		@Override
		public void onDownloadFinish(SilpDownloadTask silpDownloadTask, SilpDownloadTask.DownloadResult downloadStatus) {
			switch (downloadStatus) {
			// On success the output path and update flag are stored in AppProperties before the
			// broadcast, so a receiver can also read them from there.
			case SUCCESS:
				AppProperties.getInstance().setSilpLastImportedProject(silpDownloadTask.getOutputFile().getAbsolutePath());
				AppProperties.getInstance().setSilpLastImportedProjectIsUpdate(isUpdate);
				updateNotification(getString(R.string.silp_data_project_download_success), -1, true, true);
				broadcastDownloadedMsg(silpDownloadTask.getOutputFile().getAbsolutePath());
				stopSelf();
				break;
			default:
				updateNotification(getString(R.string.silp_data_project_download_failed), -1, true, true);
				stopSelf();
				break;
			}
	        
			// Clearing both fields after any result makes isImportInProgress return false for the
			// next addTask.
			projectCreatorTask = null;
			downloadTask = null;
		}
		
		/**
		 * Widening to long keeps done * 100 from overflowing int on large files; for example, 512
		 * of 2048 gives 25.
		 */
		private int getPercent(long done, long total) {
			return (int)(done * 100 / total);
		}
	}	
	
	private void clearNotification(){
		notificationManager.cancel(NOTIFICATION);
	}
	
	/**
	 * LocalBroadcastManager delivers the intent only to receivers registered in this app's
	 * process.
	 */
	private void broadcastDownloadedMsg(String absolutePath) {
		final Intent intent = new Intent(BROADCAST_MSG);
		intent.putExtra(DOWNLOADED_PROJECT_URI, absolutePath);
		intent.putExtra(DOWNLOADED_PROJECT_IS_UPDATE_URI, isUpdate);
		final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.sendBroadcast(intent);
	}
}
