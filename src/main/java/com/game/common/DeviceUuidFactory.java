/*
 * Works out the device UUID once, in the constructor, by reading or creating the string kept in
 * the private "device_id" preferences file. getDeviceUuid only hands back that parsed value.
 */
package com.game.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One id per install: made once, from ANDROID_ID when there is one or else at random, and kept in
 * preferences so every call and every start gives the same.
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID mUuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        // Only the first construction on an install reaches this branch; later ones reuse the
        // stored string.
        if (id == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            UUID uuid = TextUtils.isEmpty(androidId)
                    ? UUID.randomUUID()
                    : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
            id = uuid.toString();
            // commit writes synchronously, so the id is on disk before the constructor returns.
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        // fromString throws IllegalArgumentException if the stored string is not a UUID.
        mUuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return mUuid;
    }
}
