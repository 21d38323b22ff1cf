/*
 * Builds the server list from LoginMenuUtil. Tapping a fixed entry selects it at once, while
 * tapping the user-defined entry puts its URL into the text field for editing. The continue button
 * stores the typed URL as the user-defined server and refreshes the menu. It then selects that URL
 * with the default user name and the user-defined entry's host. select writes the active server
 * URL, user name and host to AppSettings and tells the hosting activity whether the URL differs
 * from the previous active one.
 */
package com.belrito.android.common.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.swisscom.businesstelephony.android.R;

import app.conversation.AppSettings;
import app.sso.LoginMenuUtil;
import app.sso.ViewBranding;

/**
 * The server screen of the sign-in: pick one of the configured servers, or type the address of
 * the user-defined one. The hosting activity is told when the choice is made.
 */
public class LoginServerNumberFragment extends Fragment {

    /**
     * Implemented by the hosting activity.
     */
    public interface ServerChangeListener {
        /**
         * True when the newly selected URL differs from the previously active server URL.
         */
        void onServerChanged(boolean serverChanged);
    }

    private LoginListAdapter adapter;
    private EditText serverField;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_server, container, false);
        ListView list = view.findViewById(R.id.server_list);
        serverField = view.findViewById(R.id.server_address);
        Button continueButton = view.findViewById(R.id.server_continue);
        ViewBranding.tintEditText(serverField);
        ViewBranding.tintButton(requireContext(), continueButton);

        adapter = new LoginListAdapter(requireContext(), LoginMenuUtil.getLoginMenuItems());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                LoginEntry entry = adapter.getItem(position);
                // The user-defined entry is not selected on tap; the continue button has to
                // confirm its possibly edited URL.
                if (entry.isUserDefined()) {
                    serverField.setText(entry.getServerUrl());
                    serverField.requestFocus();
                } else {
                    select(entry.getServerUrl(), entry.getLoginUsername(), entry.getServerHost());
                }
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = serverField.getText().toString().trim();
                // An empty or whitespace-only address is ignored without feedback.
                if (!TextUtils.isEmpty(url)) {
                    // The stored URL belongs to the user-defined entry and is separate from the
                    // active server URL that select sets.
                    AppSettings.getInstance().setStoredUrl(url);
                    LoginMenuUtil.updateUserDefinedItem();
                    select(url, AppSettings.getInstance().getDefaultUsername(), userDefinedHost());
                }
            }
        });
        return view;
    }

    /**
     * Host of the first user-defined menu entry, or null if there is none, in which case null is
     * saved as the host.
     */
    private static String userDefinedHost() {
        for (LoginEntry entry : LoginMenuUtil.getLoginMenuItems()) {
            if (entry.isUserDefined()) {
                return entry.getServerHost();
            }
        }
        return null;
    }

    private void select(String url, String username, String host) {
        AppSettings settings = AppSettings.getInstance();
        // Compared before setServerUrl overwrites the old active URL.
        boolean changed = !TextUtils.equals(url, settings.getServerUrl());
        settings.setServerUrl(url);
        settings.setLoginUsername(username);
        settings.setServerHost(host);
        // Settings are saved either way. A host that does not implement the listener, or a
        // detached fragment with a null activity, just gets no notification.
        if (getActivity() instanceof ServerChangeListener) {
            ((ServerChangeListener) getActivity()).onServerChanged(changed);
        }
    }
}
