/*
 * A plain data object that is filled through its setters and passed to
 * JsonCommandRes.getDeviceInfoJson, where Gson serializes it. The snake_case field names become
 * the JSON keys, so renaming a field changes what the game reads. There are no getters because
 * only Gson reads the fields.
 */
package com.game.common.jsonobject;

/**
 * The device info that clientJsonCommand type 1 sends to the game as JSON.
 */
public class DeviceInfo {

    private String device_uuid;
    private String device_osversion;
    private String device_model;
    private String device_language;
    private String device_country;

    public void setDevice_uuid(String device_uuid) {
        this.device_uuid = device_uuid;
    }

    public void setDevice_osversion(String device_osversion) {
        this.device_osversion = device_osversion;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public void setDevice_language(String device_language) {
        this.device_language = device_language;
    }

    public void setDevice_country(String device_country) {
        this.device_country = device_country;
    }
}
