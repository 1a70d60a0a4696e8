// Stand-in for Firebase Storage: files come from the folder named by "firebase.storage.dir".
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        String defaultDir = System.getProperty("java.io.tmpdir") + File.separator + "firebase-storage";
        return new StorageReference(new File(System.getProperty("firebase.storage.dir", defaultDir)));
    }
}
