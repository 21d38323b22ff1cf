// Stand-in for the maker's messaging-server model library: the PresenceInfoResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

import java.util.List;
import com.belrito.android.umslibrary.model.PresenceBean;

/**
 * Stand-in for the messaging-server client library: presence reply: one PresenceBean per user.
 */
public class PresenceInfoResponse extends UMSResponse {

    private List<PresenceBean> users;

    public List<PresenceBean> getUsers() {
        return users;
    }

}
