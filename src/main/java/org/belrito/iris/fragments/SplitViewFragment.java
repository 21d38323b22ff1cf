package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.util.DynamicBrandingUtil;

/**
 * Tablet dialog with a menu pane and a content pane, each with its own toolbar
 * (menu_tool_bar and content_tool_bar). Child screens opened with "split" set use them.
 */
public class SplitViewFragment extends BaseDialogFragment {

    public static final String TAG = SplitViewFragment.class.getSimpleName();

    private Toolbar menuToolbar;

    public Toolbar getMenuToolbar() {
        return menuToolbar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_split_view, null, false);
        menuToolbar = view.findViewById(R.id.menu_tool_bar);
        Toolbar contentToolbar = view.findViewById(R.id.content_tool_bar);
        if (menuToolbar != null) {
            menuToolbar.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryBackground));
        }
        if (contentToolbar != null) {
            contentToolbar.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryBackground));
            applyToolbar(contentToolbar);
        }
        return view;
    }
}
