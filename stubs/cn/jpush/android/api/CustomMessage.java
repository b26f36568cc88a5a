// Stand-in for the JPush client SDK's custom message: what PushMessageService reads of it.
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
}
