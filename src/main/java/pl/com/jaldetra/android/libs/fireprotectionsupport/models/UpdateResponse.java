/*
 * Jackson target for the answer to a position update. A reply that lacks success reads as false,
 * the default of the primitive field.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to a position update.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
