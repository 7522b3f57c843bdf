// Stand-in for HMS Push's HmsProfile: the profiles (owner ids) this device is bound to, kept per process.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

public class HmsProfile {
    private static final HmsProfile INSTANCE = new HmsProfile();
    public final Set<String> profiles = new LinkedHashSet<>();

    public static HmsProfile getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isSupportProfile() {
        return true;
    }

    public synchronized Task<Void> addProfile(int type, String profileId) {
        profiles.add(profileId);
        return new Task<>(null, null);
    }

    public synchronized Task<Void> deleteProfile(String profileId) {
        profiles.remove(profileId);
        return new Task<>(null, null);
    }
}
