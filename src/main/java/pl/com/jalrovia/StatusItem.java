/*
 * Pairs a status id with its label; toString returns only the label, so list displays built on
 * toString show the text.
 */
package pl.com.jalrovia;

/**
 * One entry of the note status dictionary.
 */
public class StatusItem {
    private final int statusId;
    private final String statusText;

    public StatusItem(int statusId, String statusText) {
        this.statusId = statusId;
        this.statusText = statusText;
    }

    public int getStatusId() {
        return statusId;
    }

    public String getStatusText() {
        return statusText;
    }

    @Override
    public String toString() {
        return statusText;
    }
}
