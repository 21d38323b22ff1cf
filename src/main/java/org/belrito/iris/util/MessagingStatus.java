package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import app.http.HttpManager;
import app.http.UrlResolver;

/**
 * Whether the messaging gateway can be used: the loaded configuration enables it and names a
 * messaging server.
 */
public class MessagingStatus {

    private static final MessagingStatus INSTANCE = new MessagingStatus();

    private MessagingStatus() {
    }

    public static MessagingStatus getInstance() {
        return INSTANCE;
    }

    public boolean isGatewayReachable() {
        ConfigDetailsBean config = HttpManager.getInstance().getConfigDetails();
        return config != null && config.isMessageGatewayEnabled() && !TextUtils.isEmpty(UrlResolver.getResolvedUrl());
    }
}
