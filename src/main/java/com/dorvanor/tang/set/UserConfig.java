/*
 * Holds the signed-in user's phone, password, uid, version and account values in one process-wide
 * singleton. getInstance creates it lazily under the class lock, getUserConfig fills the user
 * fields from the default SharedPreferences, and getUserType asks the server for the user type on
 * a background thread. That thread writes the answer to the field and to preferences. setNull
 * drops the singleton so the next getInstance returns a fresh object with defaults, while older
 * references keep the old one.
 */
package com.dorvanor.tang.set;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dorvanor.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConfig implements Serializable {

    private static final long serialVersionUID = -8531691765678351411L;

    private static UserConfig instance;

    /**
     * Static, so it is shared by every instance and survives setNull.
     */
    public static String invite = "";

    public static String partner = "";

    private UserConfig() {
    }

    public String phone = "";
    public String pwd = "";
    public String uid = "";
    public final String pv = "android";
    /**
     * Default until getUserConfig overwrites it with the installed package's versionName.
     */
    public String v = "2.2.0";
    /**
     * Returns the package versionName, or "" if the package lookup fails; unlike getUserConfig it
     * never changes the v field.
     */
    public String getv(Context context) {

        String version = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public final String sign_key = "<sign_key>";
    public static final String URLPREFIX = "http://mob.service.example:8899";
    /**
     * APP_KEY, encryptStr and getSec all expose the same sign_key string.
     */
    public final String APP_KEY = sign_key;
    public final String encryptStr = sign_key;
    public String getSec() { return sign_key; }
    public String validate = "";
    public String balance = "";
    public boolean userType = false;
    public String querypwd = "";
    public String update_addr = "";
    public String service_phone = "";
    public String[] advertise_id = null;
    /**
     * -1 marks that no message count has been set yet.
     */
    public int msgCount = -1;
    public String advertiseContent = null;
    public String callType = "aicall"; // category
    public int product = 0;
    public int month_left_time = 0;
    public String exp_time = "";

    /**
     * Synchronized so two threads calling at once cannot each create a separate instance.
     */
    public static synchronized UserConfig getInstance() {
        if (instance == null) {
            instance = new UserConfig();
        }
        return instance;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    /**
     * Only clears the static reference; System.gc is a request, and objects still held elsewhere
     * stay alive.
     */
    public void setNull(){
        instance = null;
        //清空UserConfig，释放内存
        System.gc();
    }

    /**
     * With a null context nothing is read and every field keeps its current value.
     */
    public void getUserConfig(Context context) {
        if (context != null) {
            SharedPreferences share = PreferenceManager
                    .getDefaultSharedPreferences(context);
            phone = share.getString(
                    context.getString(R.string.pref_username_key), "");
            pwd = share.getString(
                    context.getString(R.string.pref_passwd_key), "");
            // The uid is stored as an int, so a missing entry becomes "0", not "".
            uid = "" + share.getInt(
                    context.getString(R.string.setting_reg_uid), 0);
            userType = share.getBoolean(
                    context.getString(R.string.pref_call_user_type), false);

            // If the package lookup fails the exception is ignored and v keeps its previous value.
            try {
                v = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    /**
     * Returns at once; userType and the stored preference change later, only after the request
     * succeeds and the reply parses as JSON.
     */
    public void getUserType(String phone, final Context context) {
        final String phoneNumber = phone;
        new Thread() {
            @Override
            public void run() {
                String url = "http://mob.apphost.example:8899/user_type";
                HttpUtils http = new HttpUtils();
                String[] keys = new String[] { "phone", "sign" };
                String[] values = new String[] {
                        phoneNumber,
                        MD5.toMD5(String.valueOf(phoneNumber) + sign_key)
                };

                String sign = MD5.toMD5(String.valueOf(phoneNumber) + sign_key);
                String result = http.getJson(url, keys, values, 1);
                if (result != null) {
                    JSONObject json;
                    try {
                        json = new JSONObject(result);
                        // Only type 1 gives true; any other value, or a missing key (optInt then
                        // returns 0), gives false.
                        userType = json.optInt("type") == 1 ? true : false;
                        SharedPreferences share = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        // commit writes synchronously on this worker thread, so a later
                        // getUserConfig reads the new value back.
                        share.edit()
                                .putBoolean(
                                        context.getString(R.string.pref_call_user_type),
                                        userType).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
