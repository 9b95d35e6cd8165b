package pl.com.norveno.android.libs;

/**
 * A value offered in a drop-down list together with the text shown for it, e.g. 60000 ms shown as
 * "1 minuta".
 */
public class TimeValue<T> {
    private final T value;
    private final String displayValue;

    public TimeValue(T value, String displayValue) {
        this.value = value;
        this.displayValue = displayValue;
    }

    public T getValue() {
        return value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * The drop-down puts this text into the field when an entry is picked.
     */
    @Override
    public String toString() {
        return displayValue;
    }
}
