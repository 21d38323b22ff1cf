/*
 * Parses an ampersand-separated key=value string into authentication fields in a single
 * constructor pass, running most values through decodeParam and taking the subject from the JWT
 * payload. After construction the object only exposes getters.
 */
package app.conversation;

import app.crypto.CryptoHelper;

import java.io.Serializable;
import java.net.URLDecoder;

import org.json.JSONObject;

public class AuthParams implements Serializable {
    private String bwToken;
    private String ciRefreshToken;
    private String ciUrl;
    private String ucaasAuthToken;
    private String ucaasUserId;
    private String clientId;
    private String clientSecret;
    private String ucaasRefreshToken;
    private String subject;

    /**
     * Keys are URL-decoded and compared case-insensitively; values are never URL-decoded. Unknown
     * keys are ignored, a repeated key overwrites the earlier value, and any exception from
     * decoding leaves the constructor.
     */
    public AuthParams(String params) throws Exception {
        String keyvalues[] = params.split("&");

        for (String item : keyvalues) {
            int pos = item.indexOf("=");
            String key = null;
            String value = null;
            if (pos > 0) {
                key = URLDecoder.decode(item.substring(0, pos), "UTF-8");
            } else {
                key = item;
            }
            // An item without "=" after position 0, or with nothing after it, gets a null value;
            // e.g. "ucaasuserid=a%20b" gives pos 11 and keeps "a%20b" as is.
            if (pos > 0 && item.length() > pos+1) {
                value = item.substring(pos+1);
            } else {
                value = null;
            }

            if ("ciorgid".equalsIgnoreCase(key)) {
                // decoded for validation only, the value is not kept
                decodeParam(value);
            } else if ("bwjwt".equalsIgnoreCase(key)) {
                bwToken = decodeParam(value);
                subject = parseSubject(bwToken);
            } else if ("ucaasauthtoken".equalsIgnoreCase(key)) {
                ucaasAuthToken = decodeParam(value);
            } else if ("ucaasrefreshtoken".equalsIgnoreCase(key)) {
                ucaasRefreshToken = decodeParam(value);
            } else if ("cirefreshtoken".equalsIgnoreCase(key)) {
                ciRefreshToken = decodeParam(value);
            } else if ("ciaccesstoken".equalsIgnoreCase(key)) {
                // decoded for validation only, the value is not kept
                decodeParam(value);
            } else if ("ciurl".equalsIgnoreCase(key)) {
                // ciUrl and ucaasUserId are stored raw, bypassing decodeParam and its line-break
                // check.
                ciUrl = value;
            } else if ("clientid".equalsIgnoreCase(key)) {
                clientId = decodeParam(value);
            } else if ("clientsecret".equalsIgnoreCase(key)) {
                clientSecret = decodeParam(value);
            } else if ("ucaasuserid".equalsIgnoreCase(key)) {
                ucaasUserId = value;
            }
        }
    }

    /**
     * Base64-decodes the second dot-separated part as UTF-8 JSON and returns its sub field; a
     * token with fewer than two parts, or no sub, throws.
     */
    private String parseSubject(String jwt) throws Exception {
         String  jwtParts[] = jwt.split("\\.");
         String payload = new String(CryptoHelper.decodeBase64(jwtParts[1]), "UTF-8");
         JSONObject result = new JSONObject(payload);
         return result.getString("sub");
    }

    /**
     * Splits the value on dots; when the first part decodes to text containing "enc", parts 1 to 3
     * are decrypted. Any failure there is swallowed and the raw value kept; a result holding CR or
     * LF throws, failing the constructor.
     */
    private String decodeParam(String param) throws Exception {
        String rc = param;
        if (param == null) {
            return null;
        }
        String parts[] = param.split("\\.");
        try {
            String header = new String(CryptoHelper.decodeBase64(parts[0]), "UTF-8");
            if (header.contains("enc")) {
                rc = CryptoHelper.decryptWithIv(parts[1], parts[2], parts[3]);
            }
        } catch (Exception e) {
        }
        if (rc.contains("\r") || rc.contains("\n")) {
            throw new Exception();
        }
        return rc;
    }

    public String getBwToken() {
        return bwToken;
    }

    public String getCiRefreshToken() {
        return ciRefreshToken;
    }

    public String getCiUrl() {
        return ciUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getUcaasAuthToken() {
        return ucaasAuthToken;
    }

    public String getUcaasUserId() {
        return ucaasUserId;
    }

    public String getUcaasRefreshToken() {
        return ucaasRefreshToken;
    }

    public String getSubject() {
        return subject;
    }
}
