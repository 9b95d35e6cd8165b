package pl.com.jalrovia.sync.models;

/**
 * A notes sync user (licence) that may receive notes.
 */
public class UserModel {
    private long id;
    private UserDetails userDetails;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public void setUserDetails(UserDetails userDetails) {
        this.userDetails = userDetails;
    }
}
