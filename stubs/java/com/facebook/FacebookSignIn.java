// Stand-in for the Facebook Login SDK (not served): a sign-in that hands back the user's Facebook
// id, access token, e-mail and first and last name at once, without a network or an app. It yields
// a fixed demo profile unless a test sets another one with setProfile.
package com.facebook;

public final class FacebookSignIn {

    /** What a Facebook sign-in yields. */
    public static final class Profile {
        private final String id;
        private final String token;
        private final String email;
        private final String firstName;
        private final String lastName;

        public Profile(String id, String token, String email, String firstName, String lastName) {
            this.id = id;
            this.token = token;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public String getId() {
            return id;
        }

        public String getToken() {
            return token;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }

    public static final Profile DEMO_PROFILE = new Profile(
            "100000000000001", "demo-facebook-access-token", "ana.diaz@example.com", "Ana", "Diaz");

    private static Profile profile = DEMO_PROFILE;

    private FacebookSignIn() {
    }

    /** Signs in and returns the profile. */
    public static Profile signIn() {
        return profile;
    }

    /** Sets the profile the next sign-ins return (tests). */
    public static void setProfile(Profile newProfile) {
        profile = newProfile;
    }
}
