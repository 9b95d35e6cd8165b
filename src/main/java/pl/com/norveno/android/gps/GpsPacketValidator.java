package pl.com.norveno.android.gps;

import android.content.Context;

import java.io.Serializable;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;

/**
 * Checks GPS packets and turns survey and GPS events into the notifications the user chose.
 */
public final class GpsPacketValidator {

	private GpsPacketValidator() {
	}

	/**
	 * @return true for a valid packet with a fix and a real position
	 */
	public static boolean isEligibleForDrawing(GpsPacketData packet) {
		if (packet == null || !packet.isValid || packet.state == null)
			return false;
		if (packet.state.type != GpsComponentStateType.FIX)
			return false;
		if (Double.isNaN(packet.latitude) || Double.isNaN(packet.longitude))
			return false;
		return !(packet.latitude == 0 && packet.longitude == 0);
	}

	/**
	 * @return the alert for the event with the notice modes set by the user, or EMPTY_ALERT when
	 * the user switched this kind of notification off
	 */
	public static GpsPacketAlert getPacketAlertFor(Context context, HapticFeedback.NotificationEvents event) {
		GpsQualityProperties properties = new GpsQualityProperties(context);
		final boolean on;
		switch (event) {
			case GPS_ALERT_SOUND:
				on = properties.isGpsQualityNoticeOn();
				break;
			case GOTO_ALERT:
				on = properties.getMaxGotoDist() != GpsQualityProperties.NO_VALUE_FLOAT;
				break;
			default:
				on = properties.isNewSurveyPointNoticeOn();
				break;
		}
		int noticeMode = properties.getNoticeMode();
		if (!on || noticeMode == 0)
			return GpsPacketAlert.EMPTY_ALERT;
		return new GpsPacketAlert(event, noticeMode);
	}

	/**
	 * A notification to give: the event and the notice mode flags (1 vibrate, 2 sound, 4 toast).
	 */
	public static class GpsPacketAlert implements Serializable {
		private static final long serialVersionUID = 1L;

		public static final GpsPacketAlert EMPTY_ALERT = new GpsPacketAlert(null, 0);

		private final HapticFeedback.NotificationEvents event;
		private final int noticeType;

		public GpsPacketAlert(HapticFeedback.NotificationEvents event, int noticeType) {
			this.event = event;
			this.noticeType = noticeType;
		}

		public HapticFeedback.NotificationEvents getEvent() {
			return event;
		}

		public int getNoticeType() {
			return noticeType;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof GpsPacketAlert))
				return false;
			GpsPacketAlert other = (GpsPacketAlert) o;
			return event == other.event && noticeType == other.noticeType;
		}

		@Override
		public int hashCode() {
			return (event == null ? 0 : event.hashCode()) * 31 + noticeType;
		}
	}
}
