// Stand-in for the maker's messaging-server model library: VCardResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.VCardBean;
import java.util.List;

public class VCardResponse extends UMSResponse {

    private List<VCardBean> vcards;

    public List<VCardBean> getVcards() {
        return vcards;
    }
}
