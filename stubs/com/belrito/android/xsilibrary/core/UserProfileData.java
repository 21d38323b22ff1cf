// Stand-in for the maker's XSI model library: the user's profile (names, numbers, ids); stored as JSON by the app.
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.List;

public class UserProfileData {

    private String userId;
    private String groupId;
    private String serviceProvider;
    private String firstName;
    private String lastName;
    private String ownPhoneNumber;
    private String extension;
    private String impId;
    private String ciId;
    private String ciEmail;
    private String fac;
    private String passwordExpiresDays;
    private String portalPasswordChange;
    private List<String> registrations = new ArrayList<String>();

    public UserProfileData() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String getCiEmail() {
        return ciEmail;
    }

    public void setCiEmail(String ciEmail) {
        this.ciEmail = ciEmail;
    }

    public String getFac() {
        return fac;
    }

    public void setFac(String fac) {
        this.fac = fac;
    }

    public String getPasswordExpiresDays() {
        return passwordExpiresDays;
    }

    public void setPasswordExpiresDays(String passwordExpiresDays) {
        this.passwordExpiresDays = passwordExpiresDays;
    }

    public String getPortalPasswordChange() {
        return portalPasswordChange;
    }

    public void setPortalPasswordChange(String portalPasswordChange) {
        this.portalPasswordChange = portalPasswordChange;
    }

    public List<String> getRegistrations() {
        return registrations;
    }

    public void setRegistrations(List<String> registrations) {
        this.registrations = registrations;
    }
}
