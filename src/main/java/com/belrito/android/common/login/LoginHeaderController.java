/*
 * Builds the login screen header. It tints the menu icon, fills the title and the optional footer
 * from app settings, and opens a bottom sheet of login actions when the menu is tapped. setScreen
 * records which login screen is showing and hides the whole header for OTHER_SCREEN. The stored
 * screen type is read at tap time to decide whether the edit-login-info action is offered. The
 * nested listeners share the activity and settings captured at construction, and sheet positions
 * map back to numeric action ids.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.view.TintableImageView;

import app.conversation.AppSettings;
import app.sso.LoginMenuUtil;
import app.common.AppVersion;
import core.client.android.common.menu.SheetAdapter;
import core.client.android.common.menu.SheetItem;
import com.swisscom.businesstelephony.android.R;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class LoginHeaderController {

    public enum ScreenType {
        SERVER_SCREEN,
        CREDENTIALS_SCREEN,
        OTHER_SCREEN
    }

    private View rootView;

    /**
     * HeaderMenuClickListener reads this on every tap, so calling setScreen changes the menu
     * offered next time without rebuilding the listener.
     */
    ScreenType screen = ScreenType.OTHER_SCREEN;

    public LoginHeaderController(final Activity activity, View rootView) {
        this.rootView = rootView;
        setupHeader(activity, rootView);
    }

    private void setupHeader(final Activity activity, View rootView) {
        AppSettings settings = AppSettings.getInstance();
        int color = AppSettings.getInstance().getThemeColors().getIconColor(activity);

        TintableImageView menu = rootView.findViewById(R.id.header_menu);
        menu.setSingleColorFilter(color);

        updateHeaderText(activity, rootView);

        View.OnClickListener menuListener = new LoginHeaderController.HeaderMenuClickListener(activity, settings);
        menu.setOnClickListener(menuListener);
    }

    public void updateHeaderText(final Activity activity, View rootView) {
        String labelText = AppSettings.getInstance().getCompanyName();
        // A null or empty company name falls back to the version label, so the title is not left
        // blank when settings have no name.
        if (TextUtils.isEmpty(labelText)) {
            labelText = AppVersion.getVersionLabel(activity);
        }

        TextView title = rootView.findViewById(R.id.header_title);
        title.setText(labelText);

        TextView footerTextView = rootView.findViewById(R.id.header_footer);
        SpannableStringBuilder footerText = AppSettings.getInstance().getFooterText();
        // The footer view may be absent from the layout and is then skipped. Empty footer text
        // hides the view with GONE so it takes no space.
        if (footerTextView != null) {
            if (!TextUtils.isEmpty(footerText)) {
                footerTextView.setText(AppSettings.getInstance().getFooterText());
                footerTextView.setVisibility(View.VISIBLE);
                // LinkMovementMethod makes links inside the spannable footer text respond to taps.
                footerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                footerTextView.setVisibility(View.GONE);
            }
        }
    }

    public void setScreen(ScreenType screenType) {
        this.screen = screenType;
        // Only OTHER_SCREEN hides the header; SERVER_SCREEN and CREDENTIALS_SCREEN both show it.
        if(ScreenType.OTHER_SCREEN.equals(screenType)) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    class HeaderMenuClickListener implements View.OnClickListener {

        final Activity activity;
        final AppSettings appSettings;

        HeaderMenuClickListener(final Activity activity, final AppSettings appSettings) {
            this.activity = activity;
            this.appSettings = appSettings;
        }

        @Override
        public void onClick(View v) {
            ArrayList<SheetItem> items = new ArrayList<>();

            // action ids: 1 = login, 2 = edit login info, 3 = custom login
            SheetItem item = new SheetItem(activity.getString(R.string.label_custom_login_choose_server), 1);
            // The choose-server item is always first, and at most one more item follows it.
            items.add(item);
            // An unlocked custom login takes priority over the edit item, so actions 2 and 3 never
            // appear together. The edit item needs the credentials screen plus one of these:
            // restricted mode, more than one login menu item, or exactly one item that is
            // user-defined.
            if (appSettings.hasCustomLogin() && !appSettings.isLoginLocked()) {
                // custom login entry
                item = new SheetItem(appSettings.getCustomLoginTitle(), 3);
                items.add(item);
            } else if (ScreenType.CREDENTIALS_SCREEN.equals(screen) &&
                    (appSettings.isRestrictedMode() ||
                     LoginMenuUtil.getLoginMenuItems().size() > 1 ||
                     (LoginMenuUtil.getLoginMenuItems().size() == 1 &&
                      ((LoginEntry) LoginMenuUtil.getLoginMenuItems().get(0)).isUserDefined()))) {

                item = new SheetItem(activity.getString(R.string.menu_edit_login_info), 2);
                items.add(item);
            } else {
                // When only the choose-server item would be listed, no sheet is shown. The login
                // flow starts at once, the same as picking action 1.
                appSettings.startLogin(activity);
                return;
            }

            BottomSheetDialog sheet = new BottomSheetDialog(activity);
            SheetAdapter adapter = new SheetAdapter(activity, items);

            ListView listView = new ListView(activity);
            listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.sheet_background));
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new HeaderMenuClickListener.MenuItemClickListener(items, sheet));

            sheet.setContentView(listView);
            // The sheet is forced to the expanded state when shown, so the list appears at full
            // height rather than the bottom sheet's collapsed height.
            sheet.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                    FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    BottomSheetBehavior bsb = BottomSheetBehavior.from(bottomSheet);
                    bsb.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
            sheet.show();
        }

        class MenuItemClickListener implements AdapterView.OnItemClickListener {

           final ArrayList items;
           final BottomSheetDialog dialog;

           MenuItemClickListener(final ArrayList items, final BottomSheetDialog dialog){
               this.items = items;
               this.dialog = dialog;
           }

           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // The tapped position indexes the same list the adapter was built from, so the
               // item's action id decides the response.
               int actionId = ((SheetItem) items.get(position)).getActionId();
               switch (actionId) {
                   case 1:
                       appSettings.startLogin(activity);
                       break;

                   case 2:
                       Intent editLoginInfo = new Intent(activity, EditLoginInfoActivity.class);
                       activity.startActivity(editLoginInfo);
                       break;

                   case 3:
                       appSettings.openCustomLogin(activity);
                       break;

                   default:
                       break;
               }
               // The sheet is dismissed after every tap, including taps on unknown ids.
               dialog.dismiss();
           }
       }
    }

}
