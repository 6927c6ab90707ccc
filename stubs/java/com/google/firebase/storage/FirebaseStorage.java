// Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage, not served in a
// usable version): files go to the stand-in server's store, which serves them back at the same
// address (https://api.rideapp.example:8080/storage/<path>).
package com.google.firebase.storage;

public class FirebaseStorage {
    static final String BASE_URL = "https://api.rideapp.example:8080/storage/";

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
