/*
 * Receives JPush callbacks and turns them into app actions. Registration ids and custom messages
 * are rebroadcast under one shared action string. Notification taps read the JSON extras to set
 * the launcher badge, then either start MainActivity or route a URL into the page recorded in
 * AppState. Tag, check-tag and alias results are matched by sequence number against
 * TagAliasManager.pendingActions and end with AliasCallbackHelper.onOperationComplete unless a
 * retry starts; the remaining callbacks only log or defer to the base class.
 */
package com.example.wlbsdt;

import jpushutil.AliasCallbackHelper;
import jpushutil.TagAliasManager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageService;

import app.core.AppState;

import org.json.JSONObject;

public class PushMessageService extends JPushMessageService {
    @Override
    public void onRegister(Context context, String registrationId) {
        Log.e( "PushMessageService","[onRegister] " + registrationId);
        Intent intent = new Intent("com.jiguang.demo.message");
        intent.putExtra("rid", registrationId);
        context.sendBroadcast(intent);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        Intent intent = new Intent("com.jiguang.demo.message");
        intent.putExtra("msg", customMessage.message);
        context.sendBroadcast(intent);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        Log.e( "PushMessageService","[onNotifyMessageArrived] " + notificationMessage);
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
        Log.e( "PushMessageService","[onNotifyMessageDismiss] " + notificationMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        try {
            JSONObject object = new JSONObject(message.notificationExtras);

            try {
                // getString throws when "applyCount" is absent, and parseInt throws on text such
                // as "3a"; both land in the catch below. E.g. "applyCount":"5" sets the badge to
                // 5, and an empty string skips it.
                String applyCount = object.getString("applyCount");
                if (!applyCount.isEmpty()) {
                    int badgeNumber = Integer.parseInt(applyCount);
                    JPushInterface.setBadgeNumber(AppState.helper.getContext(), badgeNumber); // 设置桌面上提示的数字
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 没有已打开的页面时直接启动 MainActivity
            boolean defaultAppOpen = true;
            String currentPage = "";
            // A null context keeps defaultAppOpen true, as does a null or empty AppState.pageType,
            // since TextUtils.isEmpty treats both as empty.
            if (context != null) {
                try {
                    currentPage = AppState.pageType;
                    if (!TextUtils.isEmpty(currentPage)) {
                        defaultAppOpen = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String urlpath = "";
            if (defaultAppOpen) {
                try {
                    // A missing "url" throws here and leaves urlpath empty, so MainActivity still
                    // starts, just without the "url" extra.
                    urlpath = object.getString("url");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent launchIntent = new Intent(context, MainActivity.class);

                if (!urlpath.isEmpty()) {
                    launchIntent.putExtra("url", urlpath);
                }

                // Starting an activity from a non-activity context requires NEW_TASK; CLEAR_TOP
                // removes any activities stacked above an existing MainActivity in that task.
                launchIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(launchIntent);
            }
            else {
                try {
                    // Unlike the default branch, a missing "url" here jumps straight to the catch,
                    // so neither routing nor the relaunch in the else branch happens.
                    urlpath = object.getString("url");
                    if (!urlpath.isEmpty()) {
                        // Only the page names "main" and "other" are routed. Any other open page
                        // ignores the URL. An AppState.activity that does not match the cast
                        // throws into the catch below.
                        currentPage = AppState.pageType;
                        if (currentPage.equals("main")) {
                            ((MainActivity)AppState.activity).openOtherActivity(urlpath, "");
                        }
                        if (currentPage.equals("other")) {
                            ((OtherActivity)AppState.activity).openPage(urlpath, "");
                        }
                    }
                    else {
                        // With a page open but an empty "url", MainActivity is brought up with the
                        // same flags and no extra.
                        Intent launchIntent = new Intent(context, MainActivity.class);
                        launchIntent.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        context.startActivity(launchIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            //notification's notificationExtras is not a valid json, return directly.
            return;
        }
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        Log.e( "PushMessageService","[onMultiActionClicked] 用户点击了通知栏按钮");
        // Only the three values below get their own log line; any other non-null value falls to
        // the last branch, and a null extra returns early.
        String nActionExtra = intent.getExtras().getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");

        //开发者根据不同 Action 携带的 extra 字段来分配不同的动作。
        if (nActionExtra == null) {
            Log.d("PushMessageService","ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null");
            return;
        }
        if (nActionExtra.equals("my_extra1")) {
            Log.e( "PushMessageService","[onMultiActionClicked] 用户点击通知栏按钮一");
        } else if (nActionExtra.equals("my_extra2")) {
            Log.e( "PushMessageService","[onMultiActionClicked] 用户点击通知栏按钮二");
        } else if (nActionExtra.equals("my_extra3")) {
            Log.e( "PushMessageService","[onMultiActionClicked] 用户点击通知栏按钮三");
        } else {
            Log.e( "PushMessageService","[onMultiActionClicked] 用户点击通知栏按钮未定义");
        }
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        Log.e( "PushMessageService","[onCommandResult] " + cmdMessage);
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
        super.onNotificationSettingsCheck(context, isOn, source);
        Log.e( "PushMessageService","[onNotificationSettingsCheck] isOn:" + isOn + ",source:" + source);
        //TODO 根据通知开关的结果来实现相应的业务逻辑，如弹出 Dialog 提示用户开启通知。
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        // Looks up the request by the sequence number in the result. Success removes it from
        // pendingActions and signals completion. Failure keeps the entry and lets retryIfNeeded
        // decide, signalling completion only when it returns false. An unknown sequence signals
        // completion at once.
        TagAliasManager tagAliasManager = TagAliasManager.getInstance();
        int sequence = jPushMessage.getSequence();
        Log.i("JIGUANG-TagAliasHelper",
                "action - onTagOperatorResult, sequence:" + sequence + ",tags:" + jPushMessage.getTags());
        Log.i("JIGUANG-TagAliasHelper", "tags size:" + jPushMessage.getTags().size());
        // init(context) runs before pendingActions is read, here and in both other result
        // handlers.
        tagAliasManager.init(context);
        TagAliasManager.TagAliasBean tagAliasBean = tagAliasManager.pendingActions.get(sequence);
        if (tagAliasBean != null) {
            // Error code 0 is the only success value; any other code takes the failure path.
            if (jPushMessage.getErrorCode() == 0) {
                Log.i("JIGUANG-TagAliasHelper", "action - modify tag Success,sequence:" + sequence);
                tagAliasManager.pendingActions.remove(sequence);
                Log.i("JIGUANG-TagAliasHelper", tagAliasManager.getActionName(tagAliasBean.action) + " tags success");
                AliasCallbackHelper.onOperationComplete();
            } else {
                String failure = "Failed to " + tagAliasManager.getActionName(tagAliasBean.action) + " tags";
                // 6018: 标签数量超出上限
                Log.e("JIGUANG-TagAliasHelper",
                        (jPushMessage.getErrorCode() == 6018
                                ? failure + ", tags is exceed limit need to clean"
                                : failure) + ", errorCode:" + jPushMessage.getErrorCode());
                // When retryIfNeeded returns true, this callback does not signal completion.
                if (!tagAliasManager.retryIfNeeded(jPushMessage.getErrorCode(), tagAliasBean)) {
                    AliasCallbackHelper.onOperationComplete();
                }
            }
        } else {
            AliasCallbackHelper.onOperationComplete();
        }
        // The base-class handler runs last, after any completion signal, whatever the outcome.
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        // Same pending-action flow as tag results; on success it also logs the bind state from
        // getTagCheckStateResult for the checked tag.
        TagAliasManager tagAliasManager = TagAliasManager.getInstance();
        int sequence = jPushMessage.getSequence();
        Log.i("JIGUANG-TagAliasHelper",
                "action - onCheckTagOperatorResult, sequence:" + sequence + ",checktag:" + jPushMessage.getCheckTag());
        tagAliasManager.init(context);
        TagAliasManager.TagAliasBean tagAliasBean = tagAliasManager.pendingActions.get(sequence);
        if (tagAliasBean != null) {
            if (jPushMessage.getErrorCode() == 0) {
                Log.i("JIGUANG-TagAliasHelper", "tagBean:" + tagAliasBean);
                tagAliasManager.pendingActions.remove(sequence);
                Log.i("JIGUANG-TagAliasHelper",
                        tagAliasManager.getActionName(tagAliasBean.action) + " tag " + jPushMessage.getCheckTag()
                                + " bind state success,state:" + jPushMessage.getTagCheckStateResult());
                AliasCallbackHelper.onOperationComplete();
            } else {
                Log.e("JIGUANG-TagAliasHelper",
                        "Failed to " + tagAliasManager.getActionName(tagAliasBean.action)
                                + " tags, errorCode:" + jPushMessage.getErrorCode());
                if (!tagAliasManager.retryIfNeeded(jPushMessage.getErrorCode(), tagAliasBean)) {
                    AliasCallbackHelper.onOperationComplete();
                }
            }
        } else {
            AliasCallbackHelper.onOperationComplete();
        }
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        // Mirrors the tag flow for alias requests; the error code is logged without the 6018
        // special case.
        TagAliasManager tagAliasManager = TagAliasManager.getInstance();
        int sequence = jPushMessage.getSequence();
        Log.i("JIGUANG-TagAliasHelper",
                "action - onAliasOperatorResult, sequence:" + sequence + ",alias:" + jPushMessage.getAlias());
        tagAliasManager.init(context);
        TagAliasManager.TagAliasBean tagAliasBean = tagAliasManager.pendingActions.get(sequence);
        if (tagAliasBean != null) {
            if (jPushMessage.getErrorCode() == 0) {
                Log.i("JIGUANG-TagAliasHelper", "action - modify alias Success,sequence:" + sequence);
                tagAliasManager.pendingActions.remove(sequence);
                Log.i("JIGUANG-TagAliasHelper", tagAliasManager.getActionName(tagAliasBean.action) + " alias success");
                AliasCallbackHelper.onOperationComplete();
            } else {
                Log.e("JIGUANG-TagAliasHelper",
                        "Failed to " + tagAliasManager.getActionName(tagAliasBean.action)
                                + " alias, errorCode:" + jPushMessage.getErrorCode());
                if (!tagAliasManager.retryIfNeeded(jPushMessage.getErrorCode(), tagAliasBean)) {
                    AliasCallbackHelper.onOperationComplete();
                }
            }
        } else {
            // A sequence with no pending entry, e.g. one already removed by an earlier success,
            // still signals completion.
            AliasCallbackHelper.onOperationComplete();
        }
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        // Mobile number results only go to the base class and touch neither pendingActions nor
        // AliasCallbackHelper.
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        // Connection changes are only logged; no state in AppState or TagAliasManager changes.
        Log.e( "PushMessageService","[onConnected] " + isConnected);
    }
}
