/*
 * Wraps AlertDialog.Builder in a small fluent builder for the sign-in screens, whose setters
 * return the wrapper for chaining. create builds the dialog and registers a show listener that
 * recolours the positive and negative buttons with the theme's button text colour. The recolouring
 * waits for the show event because that is when the dialog's buttons can be looked up.
 */
package app.core.client.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.conversation.AppSettings;

/**
 * Alert dialogs of the sign-in screens, with their buttons in the branded colours.
 */
public final class BrandedDialog {

    /**
     * No instances; only the nested builder is used.
     */
    private BrandedDialog() {
    }

    public static class AlertBuilder {

        /**
         * Kept so the theme colour can be looked up against it when the dialog is shown.
         */
        private final Activity activity;
        private final AlertDialog.Builder builder;

        public AlertBuilder(Activity activity) {
            this.activity = activity;
            this.builder = new AlertDialog.Builder(activity);
        }

        public AlertBuilder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public AlertBuilder setTitleRes(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public AlertBuilder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public AlertBuilder setMessageRes(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public AlertBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public AlertBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public Dialog create() {
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    // Only these two buttons are recoloured; a neutral button keeps its default
                    // colour.
                    int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
                    for (int w : which) {
                        Button button = dialog.getButton(w);
                        // getButton gives null for a button that was never set, such as the
                        // negative one, since this builder offers no setter for it.
                        if (button != null) {
                            button.setTextColor(AppSettings.getInstance().getThemeColors().getButtonTextColor(activity));
                        }
                    }
                }
            });
            return dialog;
        }
    }
}
