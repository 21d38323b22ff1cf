// Stand-in for the maker's messaging-server model library: StartMyRoomRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.model;

public class StartMyRoomRequest {

    private String conferenceId;
    private Profile profile;

    public StartMyRoomRequest() {
    }

    public StartMyRoomRequest(String conferenceId, Profile profile) {
        this.conferenceId = conferenceId;
        this.profile = profile;
    }

    public static class Profile {

        private String displayName;
        private String ucaasUserId;
        private String impId;
        private boolean isSignedInUser;
        private String language;

        public Profile() {
        }

        public Profile(String displayName, String ucaasUserId, String impId, boolean isSignedInUser, String language) {
            this.displayName = displayName;
            this.ucaasUserId = ucaasUserId;
            this.impId = impId;
            this.isSignedInUser = isSignedInUser;
            this.language = language;
        }

    }
}
