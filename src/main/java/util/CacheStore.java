/*
 * Writes one string into a named private preferences file; commit saves it before returning.
 */
package util;

import android.content.Context;

/** 缓存值读写（SharedPreferences）
 */
public class CacheStore {
    /** 将字符串保存到名为 name 的 SharedPreferences
     */
    public static void put(String name, String key, String value, Context context) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
