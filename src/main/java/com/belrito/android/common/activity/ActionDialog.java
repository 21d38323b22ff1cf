/*
 * Builds and runs an action dialog whose content is assembled entirely in code: an optional bold
 * title, an optional message, an optional custom view and a bar of up to three buttons. The nested
 * Builder gathers settings, then create() makes the dialog, builds the views against it and hands
 * the button listeners and cancel settings over. Each button routes its click back into the
 * dialog, which passes it to the matching listener or dismisses itself when no listener was given.
 * The full-screen theme also makes the window fill the screen once the dialog is created.
 */
package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.res.ids.LayoutIds;
import app.res.ids.StyleIds;
import app.util.CallUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.swisscom.businesstelephony.android.R;

public class ActionDialog extends Dialog implements View.OnClickListener {

    /**
     * The constructor always replaces this default; onCreate compares it to pick the window size.
     */
    private int theme = StyleIds.styleAlternate;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener neutralListener;
    private DialogInterface.OnClickListener positiveListener;

    protected ActionDialog(Context context, int theme) {
        super(context, theme);
        this.theme = theme;
    }

    public void setNegativeButtonListener(DialogInterface.OnClickListener listener) {
        negativeListener = listener;
    }

    public void setNeutralButtonListener(DialogInterface.OnClickListener listener) {
        neutralListener = listener;
    }

    public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }

    /**
     * Relies on buildButtonBar having re-tagged each button with DialogInterface.BUTTON_POSITIVE,
     * BUTTON_NEGATIVE or BUTTON_NEUTRAL, so the switch sees those ids rather than the layout ids.
     * When a listener is set the dialog stays open, so the listener must dismiss it itself; only a
     * button with no listener closes the dialog here. Views with any other id are ignored.
     */
    @Override
    public void onClick(View button) {
        int buttonId = button.getId();
        switch (buttonId) {
            case DialogInterface.BUTTON_POSITIVE:
                if (positiveListener != null)
                    positiveListener.onClick(this, buttonId);
                else
                    dismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (negativeListener != null)
                    negativeListener.onClick(this, buttonId);
                else
                    dismiss();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                if (neutralListener != null)
                    neutralListener.onClick(this, buttonId);
                else
                    dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the full-screen theme chosen by useFullScreenTheme() stretches the window to
        // MATCH_PARENT both ways; the other theme keeps its default window size.
        if (theme == StyleIds.styleDefault) {
            Window window = getWindow();
            if (window != null)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public static class Builder {
        private Context context;
        /**
         * Set by create() before the content is built, because each visible button takes this
         * dialog as its click listener.
         */
        ActionDialog dialog = null;

        private int themeResId = StyleIds.styleAlternate;

        private boolean cancelable = false;
        private boolean canceledOnTouchOutside = false;
        private boolean multiLine;

        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnClickListener positiveListener;

        private LinearLayout contentLayout;
        private LinearLayout titleLayout;

        private CharSequence title;
        private String message;

        private TextView messageView;
        private RelativeLayout buttonBar;

        private View customView;

        /**
         * -1 means no button text was given; any other value is passed to getString and shows that
         * button.
         */
        private int negativeText = -1;
        private int neutralText = -1;
        private int positiveText = -1;
        /**
         * A colour resource id overriding the positive button colour; nothing in this Builder sets
         * it, so as shown it stays -1 and the theme colour applies.
         */
        private int positiveTextColor = -1;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Stacks the parts top to bottom in a fixed order: title, message, custom view, button
         * bar. Each part is added only when present, so for example a dialog with just a message
         * and one button has two children. It also stores the title layout, message view and
         * button bar in fields.
         */
        private LinearLayout buildContentLayout() {
            LinearLayout.LayoutParams layoutParams;

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            // TextUtils.isEmpty treats both null and "" as no title, so setting an empty title
            // leaves the title row out.
            if (!TextUtils.isEmpty(title)) {
                titleLayout = new LinearLayout(context);
                titleLayout.setOrientation(LinearLayout.VERTICAL);

                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextAppearance(context, StyleIds.styleLarge);

                int padding = CallUtils.getDimensionPixelSize(context, R.dimen.dialogContentPadding);
                int verPadding = CallUtils.getDimensionPixelSize(context, R.dimen.dialogTitlePaddingVertical);
                titleView.setPadding(padding, verPadding, padding, verPadding);
                titleView.setTypeface(null, Typeface.BOLD);
                titleLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addView(titleLayout, layoutParams);
            }

            if (!TextUtils.isEmpty(message)) {
                messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextAppearance(context, StyleIds.styleCompact);

                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The message gets its own top margin and the shared content padding on its other
                // three sides.
                int padding = CallUtils.getDimensionPixelSize(context, R.dimen.dialogMessageMarginTop);
                int padding1 = CallUtils.getDimensionPixelSize(context, R.dimen.dialogContentPadding);
                layoutParams.topMargin = padding;
                layoutParams.bottomMargin = padding1;
                layoutParams.leftMargin = padding1;
                layoutParams.rightMargin = padding1;
                layoutParams.gravity = Gravity.TOP;
                layout.addView(messageView, layoutParams);
            }

            if (customView != null) {
                // This holds a dimension resource id, not pixels; getDimensionPixelSize converts
                // it below.
                int padding = R.dimen.dialogCustomViewMargin;
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.leftMargin = CallUtils.getDimensionPixelSize(context, padding);
                layoutParams.rightMargin = CallUtils.getDimensionPixelSize(context, padding);
                // With a weight of 1 the custom view takes whatever height the title, message and
                // buttons leave free.
                layoutParams.weight = 1;
                // A view can have only one parent, so when create() runs again the custom view is
                // detached from the earlier dialog's layout before being added here.
                if (customView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) customView.getParent()).removeView(customView);
                }
                layout.addView(customView, layoutParams);
            }

            buttonBar = buildButtonBar();
            if (buttonBar != null) {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.BOTTOM;
                layout.addView(buttonBar, layoutParams);
            }

            layout.setMinimumWidth(CallUtils.getDimensionPixelSize(context, R.dimen.dialogMinWidth));

            return layout;
        }

        /**
         * Returns null, so no bar is added, only when every button has neither text nor listener.
         * Only a button with text is made visible; the others stay as the inflated layout has
         * them.
         */
        private RelativeLayout buildButtonBar() {
            if (positiveText == -1 && positiveListener == null && neutralText == -1 && neutralListener == null && negativeText == -1 && negativeListener == null)
                return null;

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(LayoutIds.layoutSecondary, null);

            // One colour for all buttons: a fixed resource colour in night mode, otherwise the
            // accent colour from CallController's colour provider.
            int color;
            if (isDarkTheme()) {
                color = ContextCompat.getColor(context, R.color.dialogButtonTextDark);
            } else {
                color = CallController.getInstance().getColorProvider().getAccentColor(context);
            }

            if (positiveText > -1) {
                Button button = (Button) layout.findViewById(R.id.positiveButton);
                button.setTextColor(color);
                // Replaces the layout id with the DialogInterface constant that onClick switches
                // on; after this, findViewById with R.id.positiveButton no longer finds the
                // button.
                button.setId(DialogInterface.BUTTON_POSITIVE);
                // Button labels are always shown in upper case, using the default locale.
                button.setText(context.getString(positiveText).toUpperCase());
                if (positiveTextColor > -1) {
                    button.setTextColor(ContextCompat.getColor(context, positiveTextColor));
                }
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(dialog);
                if (multiLine) {
                    setMultiLineButton(button);
                }
            }

            if (neutralText > -1) {
                Button button = (Button) layout.findViewById(R.id.neutralButton);
                button.setTextColor(color);
                button.setId(DialogInterface.BUTTON_NEUTRAL);
                button.setText(context.getString(neutralText).toUpperCase());
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(dialog);
                if (multiLine) {
                    setMultiLineButton(button);
                }
            }

            if (negativeText > -1) {
                Button button = (Button) layout.findViewById(R.id.negativeButton);
                button.setTextColor(color);
                button.setId(DialogInterface.BUTTON_NEGATIVE);
                button.setText(context.getString(negativeText).toUpperCase());
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(dialog);
                if (multiLine) {
                    setMultiLineButton(button);
                }
            }

            return layout;
        }

        /**
         * Masks the night bits out of uiMode; the result is true only for UI_MODE_NIGHT_YES, so
         * both "not night" and "undefined" count as light.
         */
        private boolean isDarkTheme() {
            return (Configuration.UI_MODE_NIGHT_YES == (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK));
        }

        /**
         * Fixes the button at exactly two lines of height, wrapping longer labels instead of
         * keeping them on one line.
         */
        private void setMultiLineButton(Button button) {
            button.setLines(2);
            button.setMaxLines(2);
            button.setSingleLine(false);
        }

        /**
         * Each call builds a new dialog with new views, except the custom view, which moves to the
         * new dialog. A dialog from an earlier call otherwise stays as it was.
         */
        public ActionDialog create() {
            dialog = new ActionDialog(context, themeResId);

            // Kept in contentLayout as well as set as the dialog content.
            LinearLayout layout = contentLayout = buildContentLayout();
            dialog.setContentView(layout);

            // Copied at create time, so listeners changed on the Builder afterwards do not reach a
            // dialog already created.
            dialog.setPositiveButtonListener(positiveListener);
            dialog.setNeutralButtonListener(neutralListener);
            dialog.setNegativeButtonListener(negativeListener);
            dialog.setOnCancelListener(cancelListener);

            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            return dialog;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        /**
         * A negative id leaves any earlier message in place; ids of zero or more go to getString.
         */
        public Builder setMessage(int messageId) {
            if (messageId > -1)
                message = context.getString(messageId);
            return this;
        }

        /**
         * Null or "" drops the message row, since buildContentLayout checks with
         * TextUtils.isEmpty.
         */
        public Builder setMessage(String messageId) {
            this.message = messageId;
            return this;
        }

        /**
         * Passing -1 as textId hides this button but still stores the listener.
         */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = textId;
            negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            neutralText = textId;
            neutralListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = textId;
            positiveListener = listener;
            return this;
        }

        public Builder useFullScreenTheme() {
            themeResId = StyleIds.styleDefault;
            return this;
        }

        /**
         * Resolved at once with getString, unlike the int setMessage, which skips negative ids.
         */
        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }


        /**
         * Returns nothing, so it sits outside the call chain; it must be called before create() to
         * affect the buttons.
         */
        public void setMultiLine(boolean multiLine) {
            this.multiLine = multiLine;
        }
    }
}
