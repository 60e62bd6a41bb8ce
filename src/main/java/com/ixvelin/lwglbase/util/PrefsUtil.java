/*
 * Keeps one process-wide wrapper around a SharedPreferences file and its editor, with typed
 * getters, chained setters that commit at once, and fastjson-based storage of objects as JSON
 * strings. Callers get the instance with getInstance and must call init before any read or write,
 * because the preferences and editor fields stay null until then. init records the tag, so
 * repeated calls with the same tag do nothing, while a different tag reopens another file inside
 * the same shared instance.
 */
package com.ixvelin.lwglbase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.ixvelin.lwglbase.entity.PersonInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class PrefsUtil {
    /**
     * Single editor reused by every put and remove, each of which commits straight away.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPreferences;
    /**
     * Tag of the last init, compared by hasInited.
     */
    private String preSuffix;

    private PrefsUtil() {
    }

    private static class Holder {
        /**
         * The JVM creates this once, when Holder is first initialised on the first getInstance
         * call.
         */
        private static PrefsUtil INSTANCE = new PrefsUtil();
    }

    /**
     * 单例
     */
    public static PrefsUtil getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 初始化(只需初始化一次)
     *
     * @param context                   上下文
     * @param tag 前缀标记(如果要公共使用，只需要设置为""空字符或者固定值即可)
     */

    public void init(Context context, String tag) {
        // Only the same non-null tag returns early; a null tag never matches, so init(context,
        // null) runs the full setup every time.
        if (hasInited(tag)) {//这里只是保证只初始化一次
            return;
        }
        preSuffix = tag;
        String builder;
        if (tag != null) {
            // Slashes and colons become underscores before the tag names the file, for example
            // "a/b:c" gives "a_b_c".
            builder = tag
                    .replaceAll("/", "_")
                    .replaceAll(":", "_");
        } else {
            builder = null;
        }
        // Logs the resolved file name at error level, which LogUtil drops when IS_DEBUG is false.
        LogUtil.error("PrefsUtil_Init", builder);
        mSharedPreferences = context.getSharedPreferences(builder, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    public boolean hasInited(String tag) {
        return tag != null && tag.equals(preSuffix);
    }

    /**
     * 获得boolean值
     *
     * @param key          键值
     * @param defaultValue 默认值
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return mSharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * 获得boolean值(defValue默认为false)
     *
     * @param key 键值
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * 获得String值
     *
     * @param key          键值
     * @param defaultValue 默认值
     */
    public String getString(String key, String defaultValue) {
        return mSharedPreferences.getString(key, defaultValue);
    }

    /**
     * 获得String值(defValue默认为"")
     *
     * @param key 键值
     */
    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * 获得Int值
     *
     * @param key          键值
     * @param defaultValue 默认值
     */
    public int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    /**
     * 获得Int值(defValue默认为0)
     *
     * @param key 键值
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * 获得Float值
     *
     * @param key          键值
     * @param defaultValue 默认值
     */
    public float getFloat(String key, float defaultValue) {
        return mSharedPreferences.getFloat(key, defaultValue);
    }

    /**
     * 获得Float值(defValue默认为0)
     *
     * @param key 键值
     */
    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    /**
     * 获得Long值
     *
     * @param key          键值
     * @param defaultValue 默认值
     */
    public long getLong(String key, long defaultValue) {
        return mSharedPreferences.getLong(key, defaultValue);
    }

    /**
     * 获得Long值(defValue默认为0)
     *
     * @param key 键值
     */
    public long getLong(String key) {
        return getLong(key, (long) 0);
    }


    //=================对象序列化功能(针对于Bean的操作)=======================
    public <T> T getObject(String string, Class<T> clazz) {
        // Returns null when the key is empty or absent; otherwise the stored JSON string is parsed
        // into clazz by fastjson, reversing putObject.
        if (!TextUtils.isEmpty(string) && hasKey(string)) {
            String s = mSharedPreferences.getString(string, null);
            T result1 = JSON.parseObject(s, clazz);
            return result1;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getObject(String string) {
        // Same null rules as the Class overload, but the target type comes from a TypeReference
        // instead of a Class argument.
        if (!TextUtils.isEmpty(string) && hasKey(string)) {
            String s = mSharedPreferences.getString(string, null);
            T result1 =  JSON.parseObject(s, new TypeReference<T>(){});
            return result1;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<PersonInfo> getFaceData(String string) {
        if (!TextUtils.isEmpty(string) && hasKey(string)) {
            String s = mSharedPreferences.getString(string, null);
            // The anonymous TypeReference carries the full ArrayList<PersonInfo> type, so fastjson
            // builds PersonInfo elements rather than generic maps.
            ArrayList<PersonInfo> result1 =  JSON.parseObject(s, new TypeReference<ArrayList<PersonInfo>>(){});
            return result1;
        }
        return null;
    }

    /**
     * 获得StringSet值
     *
     * @param key          键值
     * @param defaultValue 默认Set值
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return mSharedPreferences.getStringSet(key, defaultValue);
    }

    /**
     * 获得StringSet值(defValue默认为null)
     * @param key 键值
     */
    public Set<String> getStringSet(String key) {
        return getStringSet(key, null);
    }

    /**
     * 获得所有的SharedPreferences的key_value值
     * 调用方法后面.size()==0表示没有数据
     */
    public Map<String, ?> getAll() {
        return mSharedPreferences.getAll();
    }


    /**
     * 判断属性是否在SharedPreferences中存在
     *
     * @param key 键值
     * @return true表示存在，反之相反
     */
    public boolean hasKey(String key) {
        return mSharedPreferences.contains(key);
    }

    public PrefsUtil putString(String key, String value) {
        mEditor.putString(key, value);
        // commit writes synchronously, and returning this lets puts be chained, as in
        // putInt(...).putString(...).
        mEditor.commit();
        return this;
    }

    public PrefsUtil putInt(String key, int value) {
        mEditor.putInt(key, value);
        mEditor.commit();
        return this;
    }

    public PrefsUtil putFloat(String key, float value) {
        mEditor.putFloat(key, value);
        mEditor.commit();
        return this;
    }

    public PrefsUtil putLong(String key, long value) {
        mEditor.putLong(key, value);
        mEditor.commit();
        return this;
    }


    public PrefsUtil putBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value);
        mEditor.commit();
        return this;
    }

    public PrefsUtil putStringSet(String key, Set<String> value) {
        mEditor.putStringSet(key, value);
        mEditor.commit();
        return this;
    }

    public void putObject(String key, Object object) {
        // The object is stored as a JSON string under key so getObject or getFaceData can read it
        // back; unlike the other puts it returns nothing.
        String s = JSON.toJSONString(object);
        mEditor.putString(key, s);
        mEditor.commit();
    }

    public PrefsUtil remove(String key) {
        mEditor.remove(key);
        mEditor.commit();
        return this;
    }

    public PrefsUtil removeAll() {
        // clear empties every key in the file opened by init, not only keys this class wrote.
        mEditor.clear();
        mEditor.commit();

        return this;
    }
}
