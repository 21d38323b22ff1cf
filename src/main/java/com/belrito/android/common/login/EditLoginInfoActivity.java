/*
 * Shows the stored server URL and user name from AppSettings in two fields for editing. On save it
 * trims both values, writes them back and refreshes the user-defined login menu item. It then
 * brings LoginActivity back with the provider list and a flag saying whether the URL changed.
 */
package com.belrito.android.common.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.swisscom.businesstelephony.android.R;

import app.conversation.AppSettings;
import app.sso.LoginMenuUtil;
import app.sso.ServiceLabelUtil;
import app.sso.ViewBranding;

/**
 * Edits the user-defined server address and user name of the sign-in, then returns to the
 * sign-in screen with the provider list and whether the server changed.
 */
public class EditLoginInfoActivity extends AppCompatActivity {

    private EditText serverField;
    private EditText usernameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_login_info);
        serverField = findViewById(R.id.server_address);
        usernameField = findViewById(R.id.username);
        Button saveButton = findViewById(R.id.save_button);
        ViewBranding.tintEditText(serverField);
        ViewBranding.tintEditText(usernameField);
        ViewBranding.tintButton(this, saveButton);

        // Fields start from the stored user-defined values, not from the active server settings.
        AppSettings settings = AppSettings.getInstance();
        serverField.setText(settings.getStoredUrl());
        usernameField.setText(settings.getStoredUsername());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        AppSettings settings = AppSettings.getInstance();
        String url = serverField.getText().toString().trim();
        // Compared before setStoredUrl overwrites the old value. Because of the trim, a stored
        // "host" and a typed " host " count as unchanged, so the flag is false.
        boolean serverChanged = !TextUtils.equals(url, settings.getStoredUrl());
        settings.setStoredUrl(url);
        settings.setStoredUsername(usernameField.getText().toString().trim());
        // Runs after both values are stored, so the menu item is rebuilt from the new settings.
        LoginMenuUtil.updateUserDefinedItem();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction(LoginActivity.ACTION_EDIT_LOGIN_INFO);
        intent.putExtra(LoginActivity.EXTRA_SSO_LIST, ServiceLabelUtil.items);
        intent.putExtra(LoginActivity.EXTRA_HAS_SERVER_CHANGE, serverChanged);
        // With CLEAR_TOP plus SINGLE_TOP, an existing LoginActivity in the task is brought to the
        // front with the screens above it removed. It receives this intent in onNewIntent instead
        // of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
