package org.belrito.iris.customviews;

/**
 * Tells a list decoration which adapter positions it should leave out.
 */
public interface ItemDecorationFilter {

    boolean isFiltered(int position);
}
