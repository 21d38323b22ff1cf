/*
 * Runs on the UI thread once the suggested location has been set. It applies the entity, removes
 * the suggested row, turns the entity into a history row placed after the type 2 row, and selects
 * it.
 */
package org.belrito.iris.fragments;

import app.actions.PresenceManager2;

import org.belrito.iris.datamodel.LocationItem;
import org.belrito.iris.util.IrisUtils;

class SetLocationSuccess implements Runnable {
    final SetLocationCallback callback;

    SetLocationSuccess(SetLocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        IrisUtils.dismissProgressDialog();
        PresenceManager2.getInstance().applyLocation(callback.location);
        callback.fragment.removeSuggestedItem();
        LocationItem item = callback.fragment.createItem(callback.location);
        // Insert right after the "add" row (type 2).
        callback.fragment.items.add(callback.fragment.indexOfItemType(2) + 1, item);
        // With types 9, 7, 0, 4, 0, 2 leading the list, the row goes to index 6. setSelectedItem
        // then rebuilds the list from PresenceManager2 and marks the clear row.
        callback.fragment.setSelectedItem(item);
    }
}
