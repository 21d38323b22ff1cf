package org.belrito.iris.fragments;

import io.reactivex.functions.Function;

/**
 * Operators applied to the recipient text typed in the new chat screen before it is searched.
 */
public final class ChatSearchOperators {

    private ChatSearchOperators() {
    }

    /**
     * Turns the field text into the directory query: the part after the last comma, trimmed.
     * "Alice, Bo" gives "Bo".
     */
    public static final Function<String, String> QUERY = new Function<String, String>() {
        @Override
        public String apply(String text) {
            if (text == null) {
                return "";
            }
            int comma = text.lastIndexOf(',');
            return (comma >= 0 ? text.substring(comma + 1) : text).trim();
        }
    };
}
