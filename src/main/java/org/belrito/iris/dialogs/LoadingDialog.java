/*
 * Builds a progress dialog in code, with no layout file: a horizontal row holding a spinner and a
 * message text. The message and the indeterminate mode can be set before or after the dialog is
 * created. Until onCreate builds the views, the fields hold these values; after that, the setters
 * also update the views directly.
 */
package org.belrito.iris.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

/**
 * The app's progress dialog: a spinner next to a message (view id progressMessage), shown while a
 * request runs.
 */
public class LoadingDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView messageView;
    private CharSequence message;
    private boolean indeterminate = true;

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, so this call comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // Converts 16 dp to pixels; a density of 2.0 gives 32 px. The value pads the whole row and
        // the gap between the spinner and the text.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(indeterminate);
        root.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setId(R.id.progressMessage);
        messageView.setPadding(padding, 0, 0, 0);
        messageView.setText(message);
        root.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        // The text view is null until onCreate has run, and onCreate then applies the stored
        // message itself.
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        // Likewise, before onCreate only the field changes, and the new progress bar picks it up.
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
    }
}
