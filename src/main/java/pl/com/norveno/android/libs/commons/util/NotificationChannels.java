package pl.com.norveno.android.libs.commons.util;

/**
 * Notification channels of the application. The name is the channel id, getChannelID() the
 * notification id used for the channel's notification.
 */
public enum NotificationChannels {
	SURVEY_CHANNEL(1001),
	OFFLINE_MAP_DOWNLOAD_CHANNEL(1002),
	PDF_PRINT(1003),
	FIRE_PROTECTION_CHANNEL(1004),
	RECOMMENDATIONS(1005),
	RECOMMENDATIONS_ANSWER(1006);

	private final int channelID;

	NotificationChannels(int channelID) {
		this.channelID = channelID;
	}

	public int getChannelID() {
		return channelID;
	}
}
