/*
 * Stores and reads string values encoded by ModelCallback with its default key, in two places:
 * Android shared preferences, and a JSON object read through OpenTask under a config name. Each
 * loader returns null for blank arguments, a missing or blank stored value, or any thrown error.
 * Each saver does nothing, silently, on the same conditions. Both config-value methods lock on the
 * ConfigStorage class, so they never run at the same time.
 */
package com.alipay.apmobilesecuritysdk.storage;

import validation.TextChecks;

import security.ExternalStorage;
import security.ModelCallback;
import security.OpenTask;
import security.PreferenceStore;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;


import org.json.JSONObject;

public class ConfigStorage {

    /**
     * Opens the preferences in mode 0 (MODE_PRIVATE) and treats an absent or empty entry as
     * missing, so only a non-blank stored string reaches the decoder.
     */
    public static String loadSharedPreference(Context context, String prefsName, String key) {
        try {
            if (context != null && !TextChecks.isBlank(prefsName) && !TextChecks.isBlank(key)) {
                String string = context.getSharedPreferences(prefsName, 0).getString(key, "");
                if (TextChecks.isBlank(string)) {
                    return null;
                }
                return ModelCallback.decode(ModelCallback.defaultKey(), string);
            }
            return null;
        } catch (Throwable unused) {
            return null;
        }
    }

    public static String loadConfigValue(String configName, String key) {
        synchronized (ConfigStorage.class) {
            try {
                if (TextChecks.isBlank(configName) || TextChecks.isBlank(key)) {
                    return null;
                }
                String stored = OpenTask.read(configName);
                if (TextChecks.isBlank(stored)) {
                    return null;
                }
                // getString throws when the key is absent from the JSON; that, like a malformed
                // document, is caught below and turned into null.
                String string = new JSONObject(stored).getString(key);
                if (TextChecks.isBlank(string)) {
                    return null;
                }
                return ModelCallback.decode(ModelCallback.defaultKey(), string);
            } catch (Throwable unused) {
                return null;
            }
        }
    }

    /**
     * Wraps the single encoded entry in a map for PreferenceStore.save; a null context or a blank
     * name or key skips the write, and encoding or save failures are swallowed.
     */
    public static void saveSharedPreference(Context context, String prefsName, String key, String value) {
        if (!(TextChecks.isBlank(prefsName) || TextChecks.isBlank(key) || context == null)) {
            try {
                String encoded = ModelCallback.encode(ModelCallback.defaultKey(), value);
                HashMap hashMap = new HashMap();
                hashMap.put(key, encoded);
                PreferenceStore.save(context, prefsName, hashMap);
            } catch (Throwable unused) {
            }
        }
    }

    // Builds the encoded entry, then clears the system property and the external ".SystemConfig" copy.
    public static void saveConfigValue(String configName, String key, String value) {
        try {
            synchronized (ConfigStorage.class) {
                if (!TextChecks.isBlank(configName) && !TextChecks.isBlank(key)) {
                    String stored = OpenTask.read(configName);
                    JSONObject json = new JSONObject();
                    if (TextChecks.isNotBlank(stored)) {
                        // Existing content that is not valid JSON is dropped for an empty object,
                        // so the new key starts a fresh set.
                        try {
                            json = new JSONObject(stored);
                        } catch (Exception unused) {
                            json = new JSONObject();
                        }
                    }
                    json.put(key, ModelCallback.encode(ModelCallback.defaultKey(), value));
                    json.toString();
                    try {
                        System.clearProperty(configName);
                    } catch (Throwable unused2) {
                    }
                    if (ExternalStorage.isAvailable()) {
                        StringBuilder sb = new StringBuilder(".SystemConfig");
                        // For configName "net" this gives ".SystemConfig" + separator + "net",
                        // resolved under the external storage directory.
                        String path = sb.append(File.separator).append(configName).toString();
                        try {
                            if (ExternalStorage.isAvailable()) {
                                File file = new File(Environment.getExternalStorageDirectory(), path);
                                // Only an existing regular file is deleted; a directory at that
                                // path is left alone, and any exception is ignored.
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                }
                            }
                        } catch (Exception unused3) {
                        }
                    }
                }
            }
        } catch (Throwable unused4) {
        }
    }

}
