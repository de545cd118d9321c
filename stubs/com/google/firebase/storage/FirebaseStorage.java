// Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase, not
// served): the bucket is a folder in this installation, <files dir>/firebase-storage (see
// StorageReference.putFile).
package com.google.firebase.storage;

import java.util.Collections;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(Collections.<String>emptyList());
    }
}
