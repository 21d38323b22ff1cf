// Stand-in for the maker's messaging-server model library: FeatureBean bean, written from the app's calls.
package com.belrito.android.umslibrary.model;

import java.util.ArrayList;

public class FeatureBean {

    private ArrayList<Feature> system;
    private ArrayList<Feature> domain;

    public ArrayList<Feature> getSystem() {
        return system;
    }

    public ArrayList<Feature> getDomain() {
        return domain;
    }

    public static class Feature {

        private String name;
        private boolean enabled;
        private boolean supported;

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isSupported() {
            return supported;
        }
    }
}
