/*
 * Exposes the AppLog analytics SDK to Weex JavaScript as a module whose methods each forward to a
 * static AppLog call and run off the UI thread because of uiThread = false. The module keeps no
 * state of its own beyond the log tag, so all tracking state lives in AppLog. Maps from JavaScript
 * arrive as fastjson JSONObject and are converted to org.json.JSONObject by serializing them to
 * text and parsing that text again. Failures are logged through WXLogUtils and reported to the
 * caller as a false return rather than thrown.
 */
package com.lanridor;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.applog.AppLog;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

public class AppLogModule extends WXModule {

    private static final String TAG = "AppLogModule";

    @JSMethod(uiThread = false)
    public boolean start(){
        AppLog.start();
        return true;
    }

    @JSMethod(uiThread = false)
    public boolean onEventV3(String event, JSONObject params){
        // A null or empty event name returns false before AppLog is called, so no event is
        // recorded.
        if (TextUtils.isEmpty(event)) {
            return false;
        }
        org.json.JSONObject jsonObject = null;
        if (params != null){
            try {
                // Null params leave jsonObject null, so the event is sent with no parameters.
                jsonObject = new org.json.JSONObject(params.toString());
            } catch (JSONException e) {
                // Conversion failed: the event is still sent, without params
                WXLogUtils.eTag(TAG, e);
            }
        }
        AppLog.onEventV3(event, jsonObject);
        return true;
    }
    
    @JSMethod(uiThread = false)
    public void setHeaderInfo(JSONObject jsonObject) {
        if (jsonObject == null) {
            AppLog.setHeaderInfo(null);
        } else {
            // Only top-level entries are copied into the map, and nested objects or arrays stay as
            // fastjson values. A null argument is passed to AppLog as null.
            HashMap<String, Object> objectHashMap = new HashMap<>();
            for (String key : jsonObject.keySet()) {
                objectHashMap.put(key, jsonObject.get(key));
            }
            AppLog.setHeaderInfo(objectHashMap);
        }
    }
    
    @JSMethod(uiThread = false)
    public void setUserUniqueId(String uniqueId){
        AppLog.setUserUniqueID(uniqueId);
    }

    /*
    * AB Test 方法
    * */
    @JSMethod(uiThread = false)
    public String getAbSdkVersion(){
        return AppLog.getAbSdkVersion();
    }

    @JSMethod(uiThread = false)
    public <T> T getABTestConfigValueForKey(String key, T defaultValue){
        return AppLog.getAbConfig(key, defaultValue);
    }

    @JSMethod(uiThread = false)
    public boolean trackInited(){
        // Returns true without consulting AppLog; hasStarted reports the SDK's actual state.
        return true;
    }

    /*
    * 设备信息
    *  */
    @JSMethod(uiThread = false)
    public String getDeviceID(){
        return AppLog.getDid();
    }

    /*
    * 用户相关的Profile API
    *  */
    @JSMethod(uiThread = false)
    public boolean profileSet(JSONObject profileDict){
        // When conversion fails, profileSet is still called with a null object, and the caller
        // gets false.
        boolean isSuccess = true;
        org.json.JSONObject jsonObject = null;
        if (profileDict != null){
            try {
                jsonObject = new org.json.JSONObject(profileDict.toString());
            } catch (JSONException e) {
                WXLogUtils.eTag(TAG, e);
                isSuccess = false;
            }
        }
        AppLog.profileSet(jsonObject);
        return isSuccess;
    }
    @JSMethod(uiThread = false)
    public boolean profileSetOnce(JSONObject profileDict){
        // This follows the same rule as profileSet: a conversion failure still calls AppLog with
        // null and then returns false.
        boolean isSuccess = true;
        org.json.JSONObject jsonObject = null;
        if (profileDict != null){
            try {
                jsonObject = new org.json.JSONObject(profileDict.toString());
            } catch (JSONException e) {
                WXLogUtils.eTag(TAG, e);
                isSuccess = false;
            }
        }
        AppLog.profileSetOnce(jsonObject);
        return isSuccess;
    }

    @JSMethod(uiThread = false)
    public boolean profileIncrement(JSONObject profileDict){
        // A null dict returns false and sends nothing. An empty dict passes the check below and is
        // forwarded.
        if (profileDict != null) {
            Iterator<String> iterator = profileDict.keySet().iterator();
            while (iterator.hasNext()) {
                Object value = profileDict.get(iterator.next());
                // Every value must be an Integer. For {"age":1.5}, the 1.5 is not an Integer, so
                // the method returns false and nothing is sent.
                if (!(value instanceof Integer)){
                    return false;
                }
            }
            try {
                AppLog.profileIncrement(new org.json.JSONObject(profileDict.toString()));
                return true;
            } catch (JSONException e) {
                WXLogUtils.eTag(TAG, e);
                return false;
            }
        } else {
            return false;
        }
    }

    @JSMethod(uiThread = false)
    public boolean profileUnset(String profileKey){
        // A null or empty key returns false without calling AppLog.
        if (!TextUtils.isEmpty(profileKey)) {
            AppLog.profileUnset(profileKey);
            return true;
        }
        return false;
    }

    @JSMethod(uiThread = false)
    public boolean profileAppend(JSONObject profileDict){
        // A null dict returns false and sends nothing.
        if (profileDict != null) {
            for(String key : profileDict.keySet()){
                Object value = profileDict.get(key);
                // A value must be an Integer, a String, or an array. Any other type rejects the
                // whole dict before AppLog is called.
                if (!(value instanceof Integer || value instanceof String || value instanceof JSONArray)){
                    return false;
                }
                if (value instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) value;
                    for (int i=0; i<jsonArray.size(); i++) {
                        // Every array element must be a String. For {"tags":["a",1]}, the check
                        // fails at index 1 and returns false.
                        if (!(jsonArray.get(i) instanceof String)){
                            return false;
                        }
                    }
                }
            }
            try {
                AppLog.profileAppend(new org.json.JSONObject(profileDict.toString()));
                return true;
            } catch (JSONException e) {
                WXLogUtils.eTag(TAG, e);
                return false;
            }
        } else {
            return false;
        }
    }

    @JSMethod(uiThread = false)
    public boolean hasStarted() {
        return AppLog.hasStarted();
    }

}
