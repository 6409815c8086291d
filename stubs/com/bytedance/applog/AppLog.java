// Stand-in for the AppLog SDK and its collector server, which can't be had here: it keeps the SDK's
// state, reads the A/B test config from the system property applog.abConfig, and prints each record
// that the SDK would send to the server as one line of JSON on standard output.
package com.bytedance.applog;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLog {

    private static boolean started;
    private static String did = "";
    private static JSONObject abConfig = new JSONObject();
    private static final LinkedHashSet<String> exposedVids = new LinkedHashSet<>();
    private static String userUniqueId;
    private static HashMap<String, Object> headerInfo;

    public static void start() {
        started = true;
        did = UUID.randomUUID().toString();
        abConfig = new JSONObject();
        String config = System.getProperty("applog.abConfig");
        if (config != null) {
            try {
                abConfig = new JSONObject(config);
            } catch (JSONException e) {
                System.err.println("applog.abConfig is not valid JSON: " + e.getMessage());
            }
        }
    }

    public static boolean hasStarted() {
        return started;
    }

    public static String getDid() {
        return did;
    }

    public static void setUserUniqueID(String id) {
        userUniqueId = id;
    }

    public static void setHeaderInfo(HashMap<String, Object> map) {
        headerInfo = map;
    }

    public static String getAbSdkVersion() {
        return String.join(",", exposedVids);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getAbConfig(String key, T defaultValue) {
        JSONObject experiment = abConfig.optJSONObject(key);
        if (experiment == null) {
            return defaultValue;
        }
        exposedVids.add(experiment.optString("vid"));
        return (T) experiment.opt("val");
    }

    public static void onEventV3(String event, JSONObject params) {
        send(event, params);
    }

    public static void profileSet(JSONObject params) {
        send("profileSet", params);
    }

    public static void profileSetOnce(JSONObject params) {
        send("profileSetOnce", params);
    }

    public static void profileIncrement(JSONObject params) {
        send("profileIncrement", params);
    }

    public static void profileAppend(JSONObject params) {
        send("profileAppend", params);
    }

    public static void profileUnset(String key) {
        send("profileUnset", new JSONObject(Collections.singletonMap(key, "")));
    }

    private static void send(String event, JSONObject params) {
        LinkedHashMap<String, Object> record = new LinkedHashMap<>();
        record.put("event", event);
        record.put("params", params);
        record.put("user_unique_id", userUniqueId);
        record.put("ab_sdk_version", getAbSdkVersion());
        record.put("header", headerInfo);
        record.values().removeIf(Objects::isNull);
        System.out.println(new JSONObject(record));
    }
}
