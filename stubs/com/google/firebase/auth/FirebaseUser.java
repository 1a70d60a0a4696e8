// Stand-in for a Firebase user, known by e-mail; the uid is a name-based UUID of it.
package com.google.firebase.auth;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getUid() {
        return UUID.nameUUIDFromBytes(("firebase:" + email).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return email.split("@", 2)[0];
    }

    // No profile pictures here.
    public Uri getPhotoUrl() {
        return null;
    }
}
