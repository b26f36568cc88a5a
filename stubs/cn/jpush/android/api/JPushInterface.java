// Stand-in for the JPush client SDK, which no registry here serves. It sends nothing anywhere: it
// keeps what the app told it, where a test can read it.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static boolean initialized;
    public static boolean pushStopped;
    public static int badgeNumber;
    public static String alias;
    public static int aliasSequence;

    public static void init(Context context) {
        initialized = true;
    }

    public static void resumePush(Context context) {
        pushStopped = false;
    }

    public static void stopPush(Context context) {
        pushStopped = true;
    }

    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }

    /**
     * The JPush SDK reports the outcome later through onAliasOperatorResult. This stub never does.
     */
    public static void setAlias(Context context, int sequence, String newAlias) {
        aliasSequence = sequence;
        alias = newAlias;
    }
}
