/*
 * Holds a JWT string together with the "exp" claim read from its payload. The no-argument
 * constructor and any parse failure both leave the expiry at -1, which is the value isValid
 * reports as invalid.
 */
package app.auth.token;

import app.crypto.CryptoHelper;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class JwtToken {
    private String token;
    private long expiryTime;

    public JwtToken() {
        this.expiryTime = -1L;
        this.token = "";
    }

    public long getExpiry() {
        return this.expiryTime;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * This is true only when an "exp" claim was actually parsed; the claim is never compared with
     * the current time.
     */
    public boolean isValid() {
        return (this.expiryTime > -1L);
    }

    // Reads the "exp" claim from the token's payload part; -1 if it cannot be parsed.
    public JwtToken(String jwtToken) {
        this.token = jwtToken;
        try {
            // A null token, or one with no dot, throws inside this block; the catch turns that
            // into expiry -1, and the token field keeps the given value, even null.
            String[] parts = jwtToken.split("\\.");
            byte[] decodedBytes = CryptoHelper.decodeBase64(parts[1]);
            String payload = new String(decodedBytes, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(payload);
            this.expiryTime = json.getLong("exp");
        } catch (JSONException | IllegalArgumentException | NullPointerException | IndexOutOfBoundsException e) {
            this.expiryTime = -1L;
        }
    }
}
