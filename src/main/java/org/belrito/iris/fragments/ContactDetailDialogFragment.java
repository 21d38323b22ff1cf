/*
 * Builds the contact dialog around a branded toolbar and one child profile fragment. The toolbar
 * is applied as the content toolbar while the content view is created. The base class then finds
 * it already set and skips its own lookup, while getMenuToolbar and setCloseIcon expose it to
 * other code.
 */
package org.belrito.iris.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.util.DynamicBrandingUtil;

/**
 * Dialog showing a contact's profile (ContactProfileFragment as child, in dialog mode). The child
 * uses this dialog's toolbar as its menu toolbar. Shown under the tag TAG.
 */
public class ContactDetailDialogFragment extends BaseDialogFragment {

    public static final String TAG = "ContactDetailDialogFragment";

    private Toolbar menuToolbar;

    public Toolbar getMenuToolbar() {
        return menuToolbar;
    }

    /**
     * Close icon of the toolbar. A null listener dismisses the dialog.
     */
    public void setCloseIcon(Drawable icon, View.OnClickListener listener) {
        // Before the content view exists there is no toolbar, and the call does nothing.
        if (menuToolbar == null) {
            return;
        }
        menuToolbar.setNavigationIcon(icon);
        menuToolbar.setNavigationContentDescription(getString(R.string.close));
        menuToolbar.setNavigationOnClickListener(listener != null ? listener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate because the style has to be set before the dialog itself is created.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the base class returns this view as the dialog's content.
        View view = inflater.inflate(R.layout.fragment_main_dialog, null, false);
        menuToolbar = view.findViewById(R.id.content_tool_bar);
        if (menuToolbar != null) {
            menuToolbar.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryBackground));
            applyToolbar(menuToolbar);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the dialog is recreated, the child manager restores the profile, so a new one is
        // added only into an empty frame.
        if (getChildFragmentManager().findFragmentById(R.id.content_frame) == null) {
            // Copies the arguments, so the contentView flag set for the child leaves this dialog's
            // own bundle unchanged. With no arguments, the child gets a bundle holding only that
            // flag.
            Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
            args.putBoolean("contentView", false);
            ContactProfileFragment profile = new ContactProfileFragment();
            profile.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(R.id.content_frame, profile).commit();
        }
    }
}
