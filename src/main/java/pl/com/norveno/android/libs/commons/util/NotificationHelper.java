/*
 * Posts and cancels system notifications through NotificationCompat. The public overloads fill in
 * their defaults and all lead to the 14-argument createNotification. That method takes the
 * caller's notification ID or the next one from a shared atomic counter, sets only the non-null
 * fields on a builder, and on Android O and later registers a channel named after the app before
 * posting. The enum-based overloads use the enum's toString as the channel ID and its getChannelID
 * value as the notification ID. Because of that, deleteNotification with the same enum cancels the
 * same notification.
 */
package pl.com.norveno.android.libs.commons.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.concurrent.atomic.AtomicInteger;

import pl.com.norveno.android.libs.commons.R;

/**
 * Tools for managing notifications.
 */
public class NotificationHelper {

	/**
	 * Channel importance used when a caller passes null, and the fixed importance of the
	 * string-resource overload.
	 */
	private static int DEFAULT_IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;
	private static int DEFAULT_SMALL_ICON = R.drawable.ic_launcher;
	private static int DEFAULT_LARGE_ICON = R.drawable.ic_launcher;

	/**
	 * Shared by all threads; incrementAndGet makes the first generated ID 1, then 2, and so on.
	 */
	private static final AtomicInteger notificationID = new AtomicInteger(0);

	/**
	 * Each call uses up a new ID even if the caller never posts with it.
	 */
	public static int getNotificationID() {
		return notificationID.incrementAndGet();
	}

	public static int createNotification(Context context, NotificationChannels notificationInitiator,
										 String contentTitle, String text,
										 String ticker, @DrawableRes Integer smallIconResource,
										 @DrawableRes Integer largeIconResource, @IntRange(from = 0, to=5) Integer importance) {
		// Returns the ID used, which is the enum's getChannelID value because it is passed as the
		// requested ID.
		return createNotification(context, notificationInitiator.toString(), notificationInitiator.getChannelID(),
				contentTitle, text, ticker, smallIconResource, largeIconResource, importance);
	}

	public static void createNotification(Context context, NotificationChannels notificationInitiator,
										   @StringRes int contentTitle, String text, @StringRes int ticker,
										  @DrawableRes int smallIconResource, @DrawableRes int largeIconResource) {
		// Resolves the title and ticker resources to text before delegating; the int icon IDs are
		// boxed, so both icons are always set and importance is the default.
		createNotification(context, notificationInitiator.toString(), notificationInitiator.getChannelID(),
				context.getString(contentTitle), text, context.getString(ticker), smallIconResource, largeIconResource, DEFAULT_IMPORTANCE);
	}

	public static void createNotification(Context context, NotificationChannels notificationInitiator,
										   @StringRes Integer contentTitle, @StringRes Integer text, @StringRes Integer ticker,
										  @DrawableRes Integer smallIconResource) {
		// Null resource IDs stay null instead of being looked up, so those fields stay unset; no
		// large icon, importance, intent or defaults, and it alerts only once.
		createNotification(context, notificationInitiator.toString(), notificationInitiator.getChannelID(),
				contentTitle != null ? context.getString(contentTitle) : null,
				text != null ? context.getString(text) : null,
				ticker != null ? context.getString(ticker) : null,
				smallIconResource, null, null, null,null, null, true);
	}

	public static int createNotification(Context context, String channelID, Integer notificationID,
										  String contentTitle, String text,
										  String ticker, @DrawableRes Integer smallIconResource,
										  @DrawableRes Integer largeIconResourceID, @IntRange(from = 0, to=5) Integer importance) {
		// No custom view, content intent or defaults; setOnlyAlertOnce is on, so updates under the
		// same ID do not alert again.
		return createNotification(context, channelID, notificationID, contentTitle, text, ticker,
				smallIconResource, largeIconResourceID, importance,null,null,null,true);
	}

	public static void createNotification(Context context, NotificationChannels notificationInitiator,
										  String contentTitle, String text,
										  String ticker, @DrawableRes Integer smallIconResource,
										  @DrawableRes Integer largeIconResourceID, @IntRange(from = 0, to=5) Integer importance, RemoteViews remoteView, boolean silentLayout) {
		// remoteView replaces the standard layout through setContent; silentLayout decides
		// setOnlyAlertOnce.
		createNotification(context, notificationInitiator.toString(), notificationInitiator.getChannelID(),
				contentTitle, text, ticker, smallIconResource, largeIconResourceID, importance,remoteView,null,null, silentLayout);
	}

	public static void createImportantNotification(Context context, NotificationChannels notificationInitiator,
										  String contentTitle, String text,
										  String ticker, @DrawableRes Integer smallIconResource,
										  @DrawableRes Integer largeIconResourceID, @IntRange(from = 0, to=5) Integer importance, RemoteViews remoteView, boolean silentLayout) {
		// NotificationCompat.PRIORITY_HIGH lands in the defaults slot; any non-null defaults turns
		// on Notification.DEFAULT_ALL, so this variant always gets the default sound, vibration
		// and lights.
		createNotification(context, notificationInitiator.toString(), notificationInitiator.getChannelID(),
				contentTitle, text, ticker, smallIconResource, largeIconResourceID, importance,remoteView,null,NotificationCompat.PRIORITY_HIGH, silentLayout);
	}

	public static void createNotification(Context context, NotificationChannels notificationInitiator,

										  String contentTitle, String text, @DrawableRes Integer smallIconResourceID,
										  PendingIntent pendingIntent, @IntRange(from = 0, to=5) int defaults) {
		// defaults is a primitive int, so it is boxed and never null, and DEFAULT_ALL applies for
		// every value, 0 included.
		createNotification(context, notificationInitiator.toString(), notificationInitiator.getChannelID(), contentTitle, text, null, smallIconResourceID, null, null, null, pendingIntent, defaults, true);
	}
  
	public static void createNotificationx(Context context,
										  String packageName,Integer notId,
			String contentTitle, @DrawableRes Integer smallIconResourceID,
										  PendingIntent pendingIntent) {
		// packageName serves as the channel ID; this path passes autoCancel as false, so the
		// notification stays when it is tapped.
		createNotification(context,packageName,notId, contentTitle, null, null, smallIconResourceID, null,null,null, pendingIntent, null, false,true);
	}

	private static int createNotification(Context context, String channelID, Integer requestedNotificationID,
										  String contentTitle, String text,
										  String ticker, @DrawableRes Integer smallIconResource,
										  @DrawableRes Integer largeIconResource, @IntRange(from = 0, to=5) Integer importance,
										  RemoteViews remoteViews, PendingIntent contentIntent, @IntRange(from = 0, to=5) Integer defaults, boolean silentLayout){
		// Passes autoCancel as true, which dismisses the notification when it is tapped.
		return createNotification(context, channelID,requestedNotificationID,contentTitle,text,ticker,smallIconResource,largeIconResource,importance,remoteViews,contentIntent,defaults,true,silentLayout);
	}

	@SuppressWarnings("deprecation")
	public static int createNotification(Context context, String channelID, Integer requestedNotificationID,
			String contentTitle, String text,
			String ticker, @DrawableRes Integer smallIconResource,
			@DrawableRes Integer largeIconResource, @IntRange(from = 0, to=5) Integer importance,
			RemoteViews remoteView, PendingIntent contentIntent, @IntRange(from = 0, to=5) Integer defaults, boolean autoCancel, boolean silentLayout) {
		int notificationId;
		// null asks for a generated ID; passing an ID that is already shown replaces that
		// notification.
		if(requestedNotificationID != null) {
			notificationId = requestedNotificationID;
		} else {
			notificationId = getNotificationID();
		}

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			// The channel name is the app name for every channel ID; importance falls back to
			// DEFAULT_IMPORTANCE when it is null.
			NotificationChannel channel = new NotificationChannel(channelID, context.getString(R.string.app_name),
					importance == null ? DEFAULT_IMPORTANCE: importance);

			// Binds the builder to channelID so the posted notification belongs to the channel
			// registered below.
			NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelID);
			if (smallIconResource != null)
				notification.setSmallIcon(smallIconResource);
			if (largeIconResource != null)
				notification.setLargeIcon(BitmapFactory.decodeResource(context
						.getResources(), largeIconResource));
			if (contentTitle != null)
				notification.setContentTitle(contentTitle);
			if (text != null)
				notification.setContentText(text);
			if (ticker != null)
				notification.setTicker(ticker);
			if (remoteView != null)
				notification.setContent(remoteView);
			if (contentIntent != null)
				notification.setContentIntent(contentIntent);
			// Only presence matters: the value itself is ignored and DEFAULT_ALL is used.
			if(defaults != null)
				notification.setDefaults(Notification.DEFAULT_ALL);
			notification.setWhen(System.currentTimeMillis());
			// autoCancel feeds setAutoCancel, so true dismisses the notification when it is
			// tapped.
			notification.setAutoCancel(autoCancel);
			notification.setOnlyAlertOnce(silentLayout);

			// On O and later the channel must exist before notify; registering on every call keeps
			// that true without tracking which channels already exist.
			notificationManager.createNotificationChannel(channel);
			notificationManager.notify(notificationId, notification.build());
		} else {

			// Path before O: there is no channel, and the importance argument is not used.
			NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
			if (smallIconResource != null)
				notification.setSmallIcon(smallIconResource);
			if (largeIconResource != null)
				notification.setLargeIcon(BitmapFactory.decodeResource(context
						.getResources(), largeIconResource));
			if (contentTitle != null)
				notification.setContentTitle(contentTitle);
			if (text != null)
				notification.setContentText(text);
			if (ticker != null)
				notification.setTicker(ticker);
			if (remoteView != null)
				notification.setContent(remoteView);
			if (contentIntent != null)
				notification.setContentIntent(contentIntent);
			if(defaults != null)
				notification.setDefaults(Notification.DEFAULT_ALL);
			// Priority is set only from Jelly Bean on, and it is always HIGH whatever importance
			// was passed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification.setPriority(Notification.PRIORITY_HIGH);
			}
			notification.setWhen(System.currentTimeMillis());
			notification.setAutoCancel(autoCancel);
			notification.setOnlyAlertOnce(silentLayout);
			notificationManager.notify(notificationId, notification.build());
		}
		// Returned so callers can later update or cancel this notification.
		return notificationId;
	}


	/**
	 * Cancels by the enum's getChannelID value, the same value the enum overloads post under as
	 * the notification ID.
	 */
	public static void deleteNotification(Context context, NotificationChannels notificationInitiator) {
		deleteNotification(context,notificationInitiator.getChannelID());
	}

	/**
	 * Removes only the notification; any channel created for it stays registered.
	 */
	public static void deleteNotification(Context context, int notificationID) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationID);
	}


}
