package pl.com.norveno.android.libs.mlasextension.mapview;

/**
 * Event posted on the default EventBus by the survey tool and its dialogs; the main screen hands
 * it to its MapViewExtended.
 */
public class MapViewExtendedEvent {

    public enum EventType {
        /** Stop the running survey without saving. */
        STOP_SURVEY,
        /** Remove every point measured so far. */
        REMOVE_SURVEY_COORDS,
        /** Go back to the survey source used before the current one. */
        RESTORE_SURVEY_SOURCE
    }

    private final EventType eventType;

    public MapViewExtendedEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }
}
