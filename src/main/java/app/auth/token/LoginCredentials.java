/*
 * Mutable username and password holder, serializable through Java serialization, with both fields
 * null until their setters are called.
 */
package app.auth.token;

import java.io.Serializable;

public class LoginCredentials implements Serializable {
    private String username;
    private String password;

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setUsername(String s) {
        this.username = s;
    }

    public void setPassword(String s) {
        this.password = s;
    }
}
