/*
 * Plain bean holding the four values a login sends, with getters and setters only. Its userpasswd
 * holds the password itself, whereas the field of the same name in UpdateRequest holds the session
 * token that LoginResponse returned.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

/**
 * Login of the fire tracking: device id, credentials and the push token.
 */
public class LoginRequest {
    private String deviceid;
    private String userlogin;
    private String userpasswd;
    private String regid;

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getUserlogin() {
        return userlogin;
    }

    public void setUserlogin(String userlogin) {
        this.userlogin = userlogin;
    }

    public String getUserpasswd() {
        return userpasswd;
    }

    public void setUserpasswd(String userpasswd) {
        this.userpasswd = userpasswd;
    }

    public String getRegid() {
        return regid;
    }

    public void setRegid(String regid) {
        this.regid = regid;
    }
}
