// Stand-in for the maker's messaging-server model library: the ConfigDetailsBean bean, written from the app's calls.
package com.belrito.android.umslibrary.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Root;

import java.lang.reflect.Type;
import java.util.List;

/** Sent by the messaging server; also kept as JSON in the user preferences. */
@Root(name = "config", strict = false)
@Default(value = DefaultType.FIELD, required = false)
public class ConfigDetailsBean {

    // Read from the provisioning XML by field name (see @Default), and from the stored JSON by Deserializer.
    private String username;
    private String password;
    private String umsServerUrl;
    private boolean messageGatewayEnabled;
    private DeploymentModel deploymentModel;
    private LinkBean linkBean;
    private HubConfigDetail hubConfigDetail;
    private List<ServiceSettings> services;
    private List<CallSettingParameter> parameters;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUmsServerUrl() {
        return umsServerUrl;
    }

    public boolean isMessageGatewayEnabled() {
        return messageGatewayEnabled;
    }

    public DeploymentModel getDeploymentModel() {
        return deploymentModel;
    }

    public LinkBean getLinkBean() {
        return linkBean;
    }

    public HubConfigDetail getHubConfigDetail() {
        return hubConfigDetail;
    }

    public List<ServiceSettings> getServices() {
        return services;
    }

    public List<CallSettingParameter> getParameters() {
        return parameters;
    }

    /** The JSON keys are the field names. */
    public static class Deserializer implements JsonDeserializer<ConfigDetailsBean> {

        @Override
        public ConfigDetailsBean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            return new Gson().fromJson(json, ConfigDetailsBean.class);
        }
    }

    @Root(name = "hubConfigDetail", strict = false)
    @Default(value = DefaultType.FIELD, required = false)
    public static class HubConfigDetail {

        private boolean enabled;
        private String loginUrl;
        private String serverUrl;
        private String settingsUrl;
        private String contentUrl;
        private boolean metricsEnabled;
        private String serviceProviderId;
        private String resellerId;
        private String companyId;

        public boolean isEnabled() {
            return enabled;
        }

        public String getLoginUrl() {
            return loginUrl;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public String getSettingsUrl() {
            return settingsUrl;
        }

        public String getContentUrl() {
            return contentUrl;
        }

        public boolean isMetricsEnabled() {
            return metricsEnabled;
        }

        public String getServiceProviderId() {
            return serviceProviderId;
        }

        public String getResellerId() {
            return resellerId;
        }

        public String getCompanyId() {
            return companyId;
        }
    }

    private VersionControl versionControl;
    private boolean roomsEnabled;
    private boolean myRoomEnabled;
    private boolean myRoomShowEnabled;
    private boolean webexCrossLaunch;
    private String guestClientUrl;

    public VersionControl getVersionControl() {
        return versionControl;
    }

    public boolean isRoomsEnabled() {
        return roomsEnabled;
    }

    public boolean isMyRoomEnabled() {
        return myRoomEnabled;
    }

    public boolean isMyRoomShowEnabled() {
        return myRoomShowEnabled;
    }

    public boolean getWebexCrossLaunch() {
        return webexCrossLaunch;
    }

    public String getGuestClientUrl() {
        return guestClientUrl;
    }

    // Outgoing call services the provisioning config allows (XsiSessionManager.loadConfigDetails).
    private boolean callBackEnabled;
    private boolean callThroughEnabled;
    private boolean phoneNumberEnabled;
    private boolean nativeCallingEnabled;
    private boolean callVoipEnabled;
    private boolean defaultUseVoipEnabled;
    private boolean forceVoipOnly;
    private String defaultCallingService;
    private String broadWorksAnywherePortalPhoneNumber;

    public boolean isCallBackEnabled() {
        return callBackEnabled;
    }

    public boolean isCallThroughEnabled() {
        return callThroughEnabled;
    }

    public boolean isPhoneNumberEnabled() {
        return phoneNumberEnabled;
    }

    public boolean isNativeCallingEnabled() {
        return nativeCallingEnabled;
    }

    public boolean isCallVoipEnabled() {
        return callVoipEnabled;
    }

    public boolean isDefaultUseVoipEnabled() {
        return defaultUseVoipEnabled;
    }

    public boolean forceVOIPOnly() {
        return forceVoipOnly;
    }

    public String getDefaultCallingService() {
        return defaultCallingService;
    }

    public String getBroadWorksAnywherePortalPhoneNumber() {
        return broadWorksAnywherePortalPhoneNumber;
    }

    @Root(name = "versionControl", strict = false)
    @Default(value = DefaultType.FIELD, required = false)
    public static class VersionControl {

        private boolean automaticUpdate;
        private String downloadLink;
        private String mandatoryAppVersion;
        private String recommendedAppVersion;

        public boolean isAutomaticUpdateEnabled() {
            return automaticUpdate;
        }

        public String getDownloadLink() {
            return downloadLink;
        }

        public String getMandatoryAppVersion() {
            return mandatoryAppVersion;
        }

        public String getRecommendedAppVersion() {
            return recommendedAppVersion;
        }
    }

    // Anywhere (additional locations) policy and the web call settings page.
    private boolean broadWorksAnywhereAdvancedOptionsEnabled;
    private boolean callControl;
    private boolean diversionInhibitor;
    private boolean answerConfirmation;
    private boolean alertAllLocations;
    private boolean singleAlertEnabled;
    private String webCallSettingsUrl;

    public boolean isbroadWorksAnywhereAdvancedOptionsEnabled() {
        return broadWorksAnywhereAdvancedOptionsEnabled;
    }

    /** For a new location when the switches are hidden. */
    public boolean hasCallControl() {
        return callControl;
    }

    public boolean useDiversionInhibitor() {
        return diversionInhibitor;
    }

    public boolean hasAnswerConfirmation() {
        return answerConfirmation;
    }

    /** Click-to-dial alerts all locations once one is added. */
    public boolean shouldAlertAllLocations() {
        return alertAllLocations;
    }

    public boolean isSingleAlertEnabled() {
        return singleAlertEnabled;
    }

    public String getWebCallSettingsUrl() {
        return webCallSettingsUrl;
    }

    // ---- deployment, directory sources, saved contacts, merge (start-up and login) ----

    private String deploymentType;
    private String dualPersonaEnabled;
    private boolean guestClientEnabled;
    private String enterpriseSourceEnabled;
    private String enterpriseCommonSourceEnabled;
    private String personalSourceEnabled;
    private String groupCommonSourceEnabled;
    private String savedContactCachedLimit;
    private String savedContactCacheInterval;

    /** "ott", or a carrier type such as "mno-..."; null when none. */
    public String getDeploymentType() {
        return deploymentType;
    }

    /** Kept as the text "true"/"false". */
    public boolean isDualPersonaEnabled() {
        return Boolean.parseBoolean(dualPersonaEnabled);
    }

    public void setDualPersonaEnabled(String dualPersonaEnabled) {
        this.dualPersonaEnabled = dualPersonaEnabled;
    }

    public boolean isGuestClientEnabled() {
        return guestClientEnabled;
    }

    public String getEnterpriseSourceEnabled() {
        return enterpriseSourceEnabled;
    }

    public String getEnterpriseCommonSourceEnabled() {
        return enterpriseCommonSourceEnabled;
    }

    public String getPersonalSourceEnabled() {
        return personalSourceEnabled;
    }

    public String getGroupCommonSourceEnabled() {
        return groupCommonSourceEnabled;
    }

    /** As text; null or "" when not configured. */
    public String getSavedContactCachedLimit() {
        return savedContactCachedLimit;
    }

    /** As text; null or "" when not configured. */
    public String getSavedContactCacheInterval() {
        return savedContactCacheInterval;
    }

    /** With the gateway on, its server and credentials are set. */
    public boolean validateMessageGatewayParam() {
        if (!messageGatewayEnabled) {
            return true;
        }
        return !isBlank(umsServerUrl) && !isBlank(username) && !isBlank(password);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Takes each value this config lacks (null, false, 0 or "") from the other. */
    public void mergeConfigDetailBeans(ConfigDetailsBean other) {
        if (other == null || other == this) {
            return;
        }
        for (java.lang.reflect.Field field : ConfigDetailsBean.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (java.lang.reflect.Modifier.isStatic(modifiers) || java.lang.reflect.Modifier.isFinal(modifiers)) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object mine = field.get(this);
                Object theirs = field.get(other);
                if (theirs != null && isUnset(mine)) {
                    field.set(this, theirs);
                }
            } catch (IllegalAccessException e) {
                // fields of this class are always accessible to it
            }
        }
    }

    private static boolean isUnset(Object value) {
        return value == null
                || Boolean.FALSE.equals(value)
                || (value instanceof Number && ((Number) value).doubleValue() == 0d)
                || (value instanceof String && ((String) value).isEmpty());
    }

    // Telephony REST server address and the voicemail settings of the two calling platforms.
    private String xsiRoot;
    private String xsiActionPath;
    private VMConfigDetail uCaaSVMConfigDetail;
    private VMConfigDetail bkwsVMConfigDetail;

    public String getXsiRoot() {
        return xsiRoot;
    }

    public String getXsiActionPath() {
        return xsiActionPath;
    }

    public VMConfigDetail getuCaaSVMConfigDetail() {
        return uCaaSVMConfigDetail;
    }

    public VMConfigDetail getBkwsVMConfigDetail() {
        return bkwsVMConfigDetail;
    }

    @Root(name = "vmConfigDetail", strict = false)
    @Default(value = DefaultType.FIELD, required = false)
    public static class VMConfigDetail {
        private boolean vmEnabled;
        private boolean visualVMEnabled;
        private String vmCenterNumber;

        public boolean isVmEnabled() {
            return vmEnabled;
        }

        public boolean isVisualVMEnabled() {
            return visualVMEnabled;
        }

        public String getVmCenterNumber() {
            return vmCenterNumber;
        }
    }
}
