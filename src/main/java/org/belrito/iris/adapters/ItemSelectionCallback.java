package org.belrito.iris.adapters;

import android.view.View;

/**
 * Tells a list decoration which rows count as selectable items (and so get a divider).
 */
public interface ItemSelectionCallback {

    boolean isSelectable(View view, int position);
}
