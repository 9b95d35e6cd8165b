/*
 * Plain holder for a user login and password pair, exposed through getters and setters with no
 * checks, so either value may be null.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

public class ListRequest {

    private String userlogin;
    private String userpasswd;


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
}
