// Stand-in for the maker's messaging-server model library: VersionResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.FeatureBean;

public class VersionResponse extends UMSResponse {

    private String version;
    private FeatureBean features;

    public FeatureBean getFeatures() {
        return features;
    }
}
