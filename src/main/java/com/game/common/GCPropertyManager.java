/*
 * Keeps one shared holder for the app's default SharedPreferences, storing a Facebook id string
 * and a growing JSON array of in-app purchase records. InitLogin must run before any getter or
 * setter, because mPrefs and mEditor are assigned only there. GameCommon also reads mPrefs and
 * reuses mEditor directly, so every write goes through one shared editor.
 */
package com.game.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.eldeto.rcl.RCLMainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCPropertyManager {

    private static GCPropertyManager instance;
    public SharedPreferences mPrefs;
    private static final String KEY_FACEBOOK_ID 			= "facebook_id";

    private static final String KEY_BUY_INFO 			= "inAppBuyInfo";//현재 구매 상태 정보 저장

    /**
     * One editor is created per InitLogin call, and all puts share it. Puts made here or from
     * GameCommon are written by whichever commit or apply comes next.
     */
    SharedPreferences.Editor mEditor;

    private GCPropertyManager()
    {

    }

    public static GCPropertyManager getInstance()
    {
        if (null==instance) {
            instance = new GCPropertyManager();
        }
        return instance;
    }

    public void InitLogin(RCLMainActivity game_Activity)
    {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(game_Activity);
        mEditor = mPrefs.edit();
    }


    public String get_user_facebookid()
    {
        return mPrefs.getString(KEY_FACEBOOK_ID, "");
    }

    public void set_user_facebookid(String str)
    {
        mEditor.putString(KEY_FACEBOOK_ID,str);
        // commit writes synchronously, unlike the apply used in the other writers, so the id is on
        // disk when this returns.
        mEditor.commit();
    }



    //인앱구매 완료 구매일 정보내용 저장한다/
    public void setBuyInfo(JSONObject jsonObject){
        String buyInfo = mPrefs.getString(KEY_BUY_INFO, "");
        if(TextUtils.isEmpty(buyInfo)){
            JSONArray jsonArray = new JSONArray();
            // Each record is stored as the object's JSON text, so the array holds strings rather
            // than nested objects. Callers of getBuyInfo must parse each element again.
            jsonArray.put(jsonObject.toString());
            mEditor.putString(KEY_BUY_INFO, jsonArray.toString());
        }
        else{
            try {
                JSONArray jsonArray = new JSONArray(buyInfo);
                jsonArray.put(jsonObject.toString());
                mEditor.putString(KEY_BUY_INFO, jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        mEditor.apply();


    }

    //저장된 정보가 없거나 읽을 수 없으면 빈 배열을 돌려준다.
    public JSONArray getBuyInfo(){
        String buyInfo = mPrefs.getString(KEY_BUY_INFO, "");
        if(TextUtils.isEmpty(buyInfo)){
            return new JSONArray();
        }
        else {
            try {
                return new JSONArray(buyInfo);
            }
            catch  (JSONException  e)
            {
                return new JSONArray();
            }
        }
    }



}
