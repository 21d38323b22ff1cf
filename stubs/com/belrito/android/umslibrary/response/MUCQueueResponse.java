// Stand-in for the maker's messaging-server model library: the MUCQueueResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

import java.util.List;
import com.belrito.android.umslibrary.model.MUCBaseInfo;

/**
 * Stand-in for the messaging-server client library: room event queue reply.
 */
public class MUCQueueResponse {

    private List<MUCBaseInfo> mucGCInfo;
    private List<MUCBaseInfo> mucInfo;
    private List<MUCBaseInfo> mucInviteInfo;

    public List<MUCBaseInfo> getMucGCInfo() {
        return mucGCInfo;
    }

    public List<MUCBaseInfo> getMucInfo() {
        return mucInfo;
    }

    public List<MUCBaseInfo> getMucInviteInfo() {
        return mucInviteInfo;
    }

}
