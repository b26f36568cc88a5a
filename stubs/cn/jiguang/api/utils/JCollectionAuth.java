// Stand-in for the JPush client SDK's data-collection consent switch: it keeps what the app set.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    public static boolean auth;
    public static boolean autoWakeup;

    public static void setAuth(Context context, boolean enabled) {
        auth = enabled;
    }

    public static void enableAutoWakeup(Context context, boolean enabled) {
        autoWakeup = enabled;
    }
}
