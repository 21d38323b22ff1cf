package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.logging.Logger2;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;

/**
 * Base of the app's dialog screens. Subclasses build their content in onCreateContentView; the
 * dialog owns one content toolbar (the view with id content_tool_bar, or the one handed to
 * setupToolbar) with a title, a navigation icon and one action button.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    private static final String TAG = BaseDialogFragment.class.getSimpleName();

    public static final int ACTION_NAVIGATION = 1;
    public static final int ACTION_BUTTON = 2;
    public static final int ACTION_CLOSE = 3;

    private Toolbar contentToolbar;
    private TextView toolbarTitleView;
    private View toolbarCloseView;
    protected View toolbarActionView;

    private DialogInterface.OnDismissListener dismissListener;

    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = onCreateContentView(inflater, container, savedInstanceState);
        // A content view with its own toolbar that the subclass did not set up is set up here.
        if (view != null && contentToolbar == null) {
            View toolbar = view.findViewById(R.id.content_tool_bar);
            if (toolbar instanceof Toolbar) {
                setupToolbar((Toolbar) toolbar);
            }
        }
        return view;
    }

    /**
     * Takes the toolbar as the dialog's content toolbar and finds its title, action and close
     * views.
     */
    public void setupToolbar(Toolbar toolbar) {
        applyToolbar(toolbar);
    }

    public void applyToolbar(Toolbar toolbar) {
        contentToolbar = toolbar;
        if (toolbar == null) {
            toolbarTitleView = null;
            toolbarActionView = null;
            toolbarCloseView = null;
            return;
        }
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title);
        toolbarActionView = toolbar.findViewById(R.id.toolbar_action_btn);
        toolbarCloseView = toolbar.findViewById(R.id.toolbar_close);
    }

    public Toolbar getContentToolbar() {
        return contentToolbar;
    }

    public void setContentToolbar(Toolbar toolbar) {
        applyToolbar(toolbar);
    }

    public void setToolbarTitle(String title) {
        if (toolbarTitleView != null) {
            toolbarTitleView.setText(title);
            toolbarTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        } else if (contentToolbar != null) {
            contentToolbar.setTitle(title);
        }
    }

    public void setToolbarTitle(int titleRes) {
        setToolbarTitle(titleRes == 0 ? null : getString(titleRes));
    }

    /**
     * Shows the icon, tinted with the primary text color, as the navigation icon; tapping it
     * dismisses the dialog. 0 removes the icon.
     */
    public void setNavigationIcon(int iconRes) {
        if (contentToolbar == null) {
            return;
        }
        if (iconRes == 0) {
            contentToolbar.setNavigationIcon(null);
            return;
        }
        contentToolbar.setNavigationIcon(IrisUtils.getTintedDrawable(iconRes, R.color.PrimaryText));
        contentToolbar.setNavigationContentDescription(getString(R.string.close));
        contentToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setToolbarIconVisibility(int visibility) {
        if (toolbarActionView != null) {
            toolbarActionView.setVisibility(visibility);
        }
    }

    public void setToolbarVisibility(int visibility) {
        if (contentToolbar != null) {
            contentToolbar.setVisibility(visibility);
        }
    }

    public void setBackgroundColorResource(int colorRes) {
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(getSafeContext(), colorRes));
        }
    }

    /**
     * Text of the action button; 0 hides the button.
     */
    public void setActionText(int textRes) {
        if (toolbarActionView == null) {
            return;
        }
        if (textRes == 0) {
            toolbarActionView.setVisibility(View.GONE);
            return;
        }
        if (toolbarActionView instanceof TextView) {
            ((TextView) toolbarActionView).setText(textRes);
            ((TextView) toolbarActionView).setTextColor(DynamicBrandingUtil.getBrandedColor(getSafeContext(), R.color.PrimaryText));
        }
        toolbarActionView.setContentDescription(getString(textRes));
        toolbarActionView.setVisibility(View.VISIBLE);
    }

    /**
     * Icon of the action button, tinted with the primary text color; 0 removes it.
     */
    public void setActionIcon(int iconRes) {
        if (toolbarActionView == null) {
            return;
        }
        Drawable icon = iconRes == 0 ? null : IrisUtils.getTintedDrawable(iconRes, R.color.PrimaryText);
        if (toolbarActionView instanceof ImageView) {
            ((ImageView) toolbarActionView).setImageDrawable(icon);
        } else if (toolbarActionView instanceof TextView) {
            ((TextView) toolbarActionView).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        if (icon != null) {
            toolbarActionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the click listener of one toolbar control: ACTION_NAVIGATION, ACTION_BUTTON or
     * ACTION_CLOSE.
     */
    public void setActionListener(int action, View.OnClickListener listener) {
        switch (action) {
            case ACTION_NAVIGATION:
                if (contentToolbar != null) {
                    contentToolbar.setNavigationOnClickListener(listener);
                }
                break;
            case ACTION_BUTTON:
                if (toolbarActionView != null) {
                    toolbarActionView.setOnClickListener(listener);
                }
                break;
            case ACTION_CLOSE:
                if (toolbarCloseView != null) {
                    toolbarCloseView.setOnClickListener(listener);
                }
                break;
            default:
                Logger2.debug(TAG, "Unknown toolbar action " + action);
        }
    }

    /**
     * Inflates the menu into a toolbar of this dialog that a child fragment uses, replacing what
     * it held.
     */
    public void inflateToolbarMenu(Toolbar toolbar, int menuRes, Toolbar.OnMenuItemClickListener listener) {
        if (toolbar == null) {
            return;
        }
        toolbar.getMenu().clear();
        if (menuRes != 0) {
            toolbar.inflateMenu(menuRes);
        }
        toolbar.setOnMenuItemClickListener(listener);
    }

    /**
     * Sets the navigation icon of a toolbar of this dialog that a child fragment uses. A null
     * listener dismisses this dialog; 0 removes the icon.
     */
    public void setToolbarNavigationIcon(Toolbar toolbar, int iconRes, View.OnClickListener listener) {
        if (toolbar == null) {
            return;
        }
        if (iconRes == 0) {
            toolbar.setNavigationIcon(null);
            return;
        }
        toolbar.setNavigationIcon(IrisUtils.getTintedDrawable(iconRes, R.color.PrimaryText));
        if (listener == null) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }
        toolbar.setNavigationOnClickListener(listener);
    }

    public Context getSafeContext() {
        Context context = getContext();
        return context != null ? context : IrisUtils.getAppContext();
    }

    public BaseActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    /**
     * The runnable is dropped while the fragment is detached.
     */
    public void runOnUiThread(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            Logger2.debug(TAG, "runOnUiThread dropped, fragment detached");
        }
    }

    public void setUserVisible(boolean visible) {
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Called when the content must be reloaded (call state or settings changed). Default: nothing.
     */
    public void refreshContent() {
    }

    /**
     * Shows the ongoing-call status in dialogs that have a call bar. Default: nothing.
     */
    public void setCallBarText(String callStatus) {
    }
}
