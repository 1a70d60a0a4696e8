// Stand-in for a Firebase credential: holds the e-mail to sign in with.
package com.google.firebase.auth;

public class AuthCredential {
    final String email;

    AuthCredential(String email) {
        this.email = email;
    }
}
