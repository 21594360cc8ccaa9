/*
 * Wraps one SharedPreferences file in a lazily created singleton that stores and reads strings,
 * ints and booleans by key. Whichever getInstance overload runs first fixes the file name and
 * mode; later calls return that instance and ignore their arguments. Every save commits at once
 * through one shared editor.
 */
package com.dorvanor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 项目中SharedPreferences的存取工具类（单例，首次创建时决定文件名与模式）
 */
public class SharedPreferenceUtils {

    private static String name = "test1";
    private static int type = Context.MODE_PRIVATE;
    private static SharedPreferences sp;

    private SharedPreferences.Editor edit;
    private Context context;

    private static SharedPreferenceUtils spUtils;

    private SharedPreferenceUtils(Context cxt, String name, int type) {
        this.context = cxt;
        this.name = name;
        this.type = type;
        sp = context.getSharedPreferences(name, type);//获取SharedPreferences对象
        edit = sp.edit();
    }

    /**
     * Uses the static defaults, test1 and MODE_PRIVATE, unless a constructor already overwrote
     * them.
     */
    public static SharedPreferenceUtils getInstance(Context context) {
        if (spUtils == null)
            spUtils = new SharedPreferenceUtils(context, name, type);
        return spUtils;
    }

    public static SharedPreferenceUtils getInstance(Context context, String name) {
        if (spUtils == null)
            spUtils = new SharedPreferenceUtils(context, name, type);
        return spUtils;
    }

    public static SharedPreferenceUtils getInstance(Context context, String name, int type) {
        if (spUtils == null)
            spUtils = new SharedPreferenceUtils(context, name, type);
        return spUtils;
    }

    public void saveString(String key, String value) {
        edit.putString(key, value);
        // commit writes synchronously, so the value is persisted when this returns.
        edit.commit();
    }

    public void saveInt(String key, int value) {
        edit.putInt(key, value);
        edit.commit();
    }

    public void saveboolean(String key, boolean value) {
        edit.putBoolean(key, value);
        edit.commit();
    }

    public String getString(String key) {
        // A missing key yields the four-character string "null", not Java null.
        return sp.getString(key, "null");
    }

    public int getInt(String key) {
        // Missing keys read as -1, so a stored -1 is indistinguishable from absent.
        return sp.getInt(key, -1);
    }

    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }
}
