/*
 * Holds server-reported feature flags in one lazily created shared instance. setVersion reads the
 * system feature list, then the domain feature list, and matches each entry by exact name to
 * record whether it is enabled. The getters only read these flags. A flag keeps its last value
 * until a later setVersion call names it again, and resetInstance drops every flag, so the next
 * getInstance starts with all of them false.
 */
package app.actions;

import com.belrito.android.umslibrary.model.FeatureBean;
import com.belrito.android.umslibrary.response.VersionResponse;

import java.util.ArrayList;

public class FeatureManager {


    /**
     * Created on the first getInstance call; set back to null by resetInstance.
     */
    private static FeatureManager instance;

    private boolean personalAssistant;
    private boolean enhancedPushRegistration;
    private boolean moderatedMyRoom;
    private boolean presenceSubscription;
    private boolean noSub;
    private boolean personalAssistantPushNotifications;
    private boolean presenceAggregationV3;

    private boolean presenceAggregation = false;

    private FeatureManager(){
    }

    public static void resetInstance(){
        instance = null;
    }

    public static FeatureManager getInstance(){
        if(instance == null ){
            instance = new FeatureManager();
        }
        return instance;
    }

    /**
     * A null response or null feature set leaves every flag as it was. A name missing from both
     * lists also keeps its previous value.
     */
    public void setVersion(VersionResponse versionResponse){
        if(versionResponse == null || versionResponse.getFeatures() == null){
            return;
        }

        ArrayList<FeatureBean.Feature> systemFeatures = versionResponse.getFeatures().getSystem();
        if(systemFeatures != null){
            for(FeatureBean.Feature feature : systemFeatures){
                // Null entries are skipped so one bad element does not stop the rest of the list.
                if(feature == null){
                    continue;
                }

                boolean isEnabled = feature.isEnabled();

                // Names must match exactly, including case and spaces, and unknown names change
                // nothing.
                switch (feature.getName()){
                    case "presence subscription":
                        presenceSubscription = isEnabled;
                        break;
                    case "enhanced push registration":
                        enhancedPushRegistration = isEnabled;
                        break;
                    case "personal assistant":
                        // Needs both enabled and supported; for example, enabled=true with
                        // supported=false stores false.
                        personalAssistant = isEnabled && feature.isSupported();
                        break;
                    case "personal assistant push notifications":
                        personalAssistantPushNotifications = isEnabled;
                        break;
                    case "presence aggregation v3":
                        presenceAggregationV3 = isEnabled;
                        break;
                    case "presence aggregation":
                        presenceAggregation = isEnabled;
                        break;
                }
            }
        }

        // The domain list runs after the system list, so a "presence subscription" entry here
        // wins. For example, system true and domain false gives false.
        ArrayList<FeatureBean.Feature> domainFeatures = versionResponse.getFeatures().getDomain();
        if(domainFeatures != null){
            for(FeatureBean.Feature feature : domainFeatures){
                if(feature == null){
                    continue;
                }

                boolean isEnabled = feature.isEnabled();

                switch (feature.getName()){
                    case "presence subscription":
                        presenceSubscription = isEnabled;
                        break;
                    // These two names are read only from the domain list; the same names in the
                    // system list are ignored.
                    case "moderated myroom" :
                        moderatedMyRoom = isEnabled;
                        break;
                    case "no sub" :
                        noSub = isEnabled;
                }
            }
        }
    }


    public boolean hasExtendedPersonalAssistant() {
        return personalAssistant;
    }

    public boolean supportsRegistrationV3() {
        return enhancedPushRegistration;
    }

    /**
     * Reads the flag set by the domain "moderated myroom" feature.
     */
    public boolean isPinEnabled() {
        return moderatedMyRoom;
    }

    /**
     * True only when both the domain "no sub" flag and the presence subscription flag are set.
     */
    public boolean isPresenceSubscriptionWithNoSub(){
        return noSub && presenceSubscription;
    }

    public boolean isPushNotificationEnabled(){
        return personalAssistantPushNotifications;
    }

    public boolean isPresenceAggregationV3Enabled(){
        return presenceAggregationV3;
    }

    public boolean isPresenceAggregationEnabled(){
        return presenceAggregation;
    }
}
