// Stand-in for the Firebase Realtime Database's DatabaseError (see FirebaseDatabase); this database in memory raises none.
package com.google.firebase.database;

/**
 * This one is empty, while the real DatabaseError carries a code and a message.
 */
public class DatabaseError {
}
