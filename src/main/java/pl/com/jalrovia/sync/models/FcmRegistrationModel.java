package pl.com.jalrovia.sync.models;

/**
 * Body of the FCM token registration.
 */
public class FcmRegistrationModel {
    private String fcmToken;

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
