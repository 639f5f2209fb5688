package com.synolor.arke.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The app's own store of trusted server certificates, a key store file in the app's files folder.
 * Its path, password and format go to the voice service with the connect intent.
 */
public class MumlaTrustStore {
    private static final String STORE_FILE = "trust-store";
    private static final String STORE_PASS = "arke-trust";

    public static KeyStore getTrustStore(Context context) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(getTrustStoreFormat());
        File file = new File(getTrustStorePath(context));
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, STORE_PASS.toCharArray());
            }
        } else {
            store.load(null, null);
        }
        return store;
    }

    public static void saveTrustStore(Context context, KeyStore store) throws IOException, GeneralSecurityException {
        try (OutputStream out = new FileOutputStream(getTrustStorePath(context))) {
            store.store(out, STORE_PASS.toCharArray());
        }
    }

    public static String getTrustStorePath(Context context) {
        return new File(context.getFilesDir(), STORE_FILE).getAbsolutePath();
    }

    public static String getTrustStorePassword() {
        return STORE_PASS;
    }

    /** The platform's default key store type (BKS on Android, PKCS12 on the JVM). */
    public static String getTrustStoreFormat() {
        return KeyStore.getDefaultType();
    }
}
