package app.xsi.token;

import java.io.Serializable;

/**
 * One sign-in identity provider offered by the server ("providers" list): its service name and
 * the URL of its login page. Serializable so that provider lists travel in intents.
 */
public class SsoProvider implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return name;
    }
}
