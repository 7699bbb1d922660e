// Stand-in for Firebase Storage, which is neither served nor reachable here: files are kept in the
// running app's files folder under their storage path (see StorageReference).
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("storage");
    }
}
