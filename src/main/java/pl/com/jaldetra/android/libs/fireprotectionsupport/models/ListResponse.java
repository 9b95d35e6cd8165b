/*
 * Jackson target for the server's list of tracked users, holding total and an array of
 * UserListItem, with unknown fields ignored. That array is what
 * FireSettingsPersister.saveUsersPositions stores and getSavedUsersPositions returns.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Positions of the users of the fire tracking.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListResponse {
    private int total;
    private UserListItem[] data;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public UserListItem[] getData() {
        return data;
    }

    public void setData(UserListItem[] data) {
        this.data = data;
    }
}
