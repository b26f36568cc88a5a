// Stand-in for the JPush client SDK's notification: what PushMessageService reads of it.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras;
}
