/*
 * One shared Gson instance, reached through the lazily created singleton, turns answer objects
 * into JSON strings.
 */
package com.game.common;

import com.game.common.jsonobject.DeviceInfo;
import com.google.gson.Gson;

/**
 * Builds the JSON answers of GameCommon.clientJsonCommand.
 */
public class JsonCommandRes {

    private static JsonCommandRes instance;

    private final Gson mGson = new Gson();

    private JsonCommandRes() {
    }

    public static JsonCommandRes getInstance() {
        if (null == instance) {
            instance = new JsonCommandRes();
        }
        return instance;
    }

    public String getDeviceInfoJson(DeviceInfo deviceInfo) {
        // Gson writes the private fields under their own names, such as device_uuid, and leaves
        // out any field that is still null.
        return mGson.toJson(deviceInfo);
    }
}
