package app.http;

import io.reactivex.functions.Function;

/**
 * Normalises a contact IMP id before a directory lookup: surrounding spaces and a "sip:" or "xmpp:"
 * scheme are removed, a resource part ("/...") is dropped and the id is lowercased.
 */
public enum ContactIdMapper implements Function<String, String> {
    INSTANCE;

    @Override
    public String apply(String id) {
        if (id == null) {
            return "";
        }
        String value = id.trim();
        String lower = value.toLowerCase();
        if (lower.startsWith("sip:")) {
            value = value.substring(4);
        } else if (lower.startsWith("xmpp:")) {
            value = value.substring(5);
        }
        int slash = value.indexOf('/');
        if (slash > 0) {
            value = value.substring(0, slash);
        }
        return value.toLowerCase();
    }
}
