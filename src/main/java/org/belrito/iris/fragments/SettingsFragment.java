package org.belrito.iris.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

import app.actions.PermissionManager;
import app.logging.Logger2;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Settings reachable before sign-in: the appearance (follow the system, light or dark), chat
 * heads, and an entry that opens About. The appearance is stored as BaseActivity reads it:
 * "key_appearance_mode" 0 follows the system, 1 light, 2 dark; "key_dark_mode" holds the dark
 * choice for modes 1 and 2.
 */
public class SettingsFragment extends BaseDialogFragment {

    public static final String TAG = SettingsFragment.class.getSimpleName();

    static final int MODE_SYSTEM = 0;
    static final int MODE_LIGHT = 1;
    static final int MODE_DARK = 2;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(DynamicBrandingUtil.getColor(inflater.getContext(), R.color.ContentBackground));

        TextView title = new TextView(inflater.getContext());
        title.setText(R.string.appearance);
        title.setTextColor(DynamicBrandingUtil.getColor(inflater.getContext(), R.color.PrimaryText));
        root.addView(title);

        RadioGroup group = new RadioGroup(inflater.getContext());
        group.addView(createOption(group, R.id.appearance_system, R.string.appearance_system));
        group.addView(createOption(group, R.id.appearance_light, R.string.appearance_light));
        group.addView(createOption(group, R.id.appearance_dark, R.string.appearance_dark));
        group.check(idForMode(PreferenceUtil.getInt("key_appearance_mode", MODE_SYSTEM)));
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                setAppearanceMode(modeForId(checkedId));
            }
        });
        root.addView(group);

        // The chat heads that GCMListenerService and IMHeadService show while the app is in the
        // background ("IS_HEADSUP"); they draw over other apps, which the user allows in Settings.
        CheckBox headsUp = new CheckBox(inflater.getContext());
        headsUp.setId(R.id.settings_heads_up);
        headsUp.setText(R.string.chat_heads);
        headsUp.setTextColor(DynamicBrandingUtil.getColor(inflater.getContext(), R.color.PrimaryText));
        headsUp.setChecked(PreferenceUtil.getGlobalFlag("IS_HEADSUP", false));
        headsUp.setOnCheckedChangeListener((button, checked) -> {
            PreferenceUtil.setGlobalFlag("IS_HEADSUP", checked);
            if (checked && !PermissionManager.canDrawOverlays(button.getContext())) {
                PermissionManager.checkOverlayPermission(getActivity(), null, null);
            }
        });
        root.addView(headsUp);

        TextView about = new TextView(inflater.getContext());
        about.setId(R.id.settings_about);
        about.setText(R.string.about);
        about.setPadding(0, padding, 0, padding);
        about.setTextColor(DynamicBrandingUtil.getColor(inflater.getContext(), R.color.PrimaryText));
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAbout();
            }
        });
        root.addView(about);
        return root;
    }

    private RadioButton createOption(RadioGroup group, int id, int textRes) {
        RadioButton button = new RadioButton(group.getContext());
        button.setId(id);
        button.setText(textRes);
        button.setTextColor(DynamicBrandingUtil.getColor(group.getContext(), R.color.PrimaryText));
        // The stored mode checks the option; a settings screen restored after the switch must not
        // replay its old choice (two restored screens would switch each other back and forth).
        button.setSaveEnabled(false);
        return button;
    }

    static int modeForId(int checkedId) {
        if (checkedId == R.id.appearance_light) {
            return MODE_LIGHT;
        }
        if (checkedId == R.id.appearance_dark) {
            return MODE_DARK;
        }
        return MODE_SYSTEM;
    }

    static int idForMode(int mode) {
        if (mode == MODE_LIGHT) {
            return R.id.appearance_light;
        }
        if (mode == MODE_DARK) {
            return R.id.appearance_dark;
        }
        return R.id.appearance_system;
    }

    /**
     * Stores the mode and rebuilds the screen, which then applies it (BaseActivity).
     */
    void setAppearanceMode(int mode) {
        if (PreferenceUtil.getInt("key_appearance_mode", MODE_SYSTEM) == mode) {
            return;
        }
        Logger2.info(TAG, "Appearance mode " + mode);
        PreferenceUtil.putInt("key_appearance_mode", mode);
        if (mode == MODE_SYSTEM) {
            PreferenceUtil.syncDarkMode();
        } else {
            PreferenceUtil.putBoolean("key_dark_mode", mode == MODE_DARK);
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.recreate();
        }
    }

    private void openAbout() {
        Activity activity = getActivity();
        AboutFragment aboutFragment = new AboutFragment();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).getDialogHelper().showDialogForActivity(aboutFragment, AboutFragment.TAG);
        } else if (isAdded()) {
            aboutFragment.show(getParentFragmentManager(), AboutFragment.TAG);
        }
    }
}
