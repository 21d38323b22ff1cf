// Stand-in for the maker's messaging-server model library: SubscriberDetailsResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

import java.util.List;

public class SubscriberDetailsResponse {

    private String impid;
    private String bwuserid;
    private String firstname;
    private String lastname;
    private String emailAddress;
    private String extension;
    private String primaryphonenumber;
    private String activationtype;
    private String status;
    private String message;
    private CIDetails ciDetails;
    private GetRoomResponse myroom;

    public String getImpid() {
        return impid;
    }

    public void setImpid(String impid) {
        this.impid = impid;
    }

    public String getBwuserid() {
        return bwuserid;
    }

    public void setBwuserid(String bwuserid) {
        this.bwuserid = bwuserid;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getExtension() {
        return extension;
    }

    public String getPrimaryphonenumber() {
        return primaryphonenumber;
    }

    public String getActivationtype() {
        return activationtype;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public CIDetails getCiDetails() {
        return ciDetails;
    }

    public GetRoomResponse getMyroom() {
        return myroom;
    }

    public void setMyroom(GetRoomResponse myroom) {
        this.myroom = myroom;
    }

    public static class GetRoomResponse {

        private String name;
        private String conferenceId;
        private String joinUrl;
        private String ownerJID;
        private String mucroomJID;
        private List<AccessNumber> pstnAccessNumbers;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getConferenceId() {
            return conferenceId;
        }

        public void setConferenceId(String conferenceId) {
            this.conferenceId = conferenceId;
        }

        public String getJoinUrl() {
            return joinUrl;
        }

        public void setJoinUrl(String joinUrl) {
            this.joinUrl = joinUrl;
        }

        public String getOwnerJID() {
            return ownerJID;
        }

        public void setOwnerJID(String ownerJID) {
            this.ownerJID = ownerJID;
        }

        public String getMucroomJID() {
            return mucroomJID;
        }

        public void setMucroomJID(String mucroomJID) {
            this.mucroomJID = mucroomJID;
        }

        public List<AccessNumber> getPstnAccessNumbers() {
            return pstnAccessNumbers;
        }

        public void setPstnAccessNumbers(List<AccessNumber> pstnAccessNumbers) {
            this.pstnAccessNumbers = pstnAccessNumbers;
        }
    }

    public static class AccessNumber {

        private String locale;
        private String description;
        private String number;

        public String getLocale() {
            return locale;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }

    public static class CIDetails {

        private String id;
        private String email;

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }
    }
}
