// Stand-in for the JPush client SDK's command result, which PushMessageService only logs.
package cn.jpush.android.api;

public class CmdMessage {
}
