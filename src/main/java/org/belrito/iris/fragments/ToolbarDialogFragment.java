package org.belrito.iris.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * A dialog whose content toolbar is shared with the child screen it hosts; the child sets the
 * navigation icon through updateNavigation.
 */
public class ToolbarDialogFragment extends BaseDialogFragment {

    /**
     * Sets the navigation icon of the content toolbar. A null listener dismisses the dialog when
     * dismissOnNull is set; a null icon removes the navigation icon.
     */
    public void updateNavigation(Drawable icon, View.OnClickListener listener, boolean dismissOnNull) {
        Toolbar toolbar = getContentToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.setNavigationIcon(icon);
        if (listener == null && dismissOnNull) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }
        toolbar.setNavigationOnClickListener(listener);
    }
}
