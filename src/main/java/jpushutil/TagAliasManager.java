/*
 * Tracks push tag and alias requests by sequence number in one shared singleton. handleAction
 * stores each bean under its sequence and queues the send through AliasCallbackHelper.
 * retryIfNeeded finds a bean's sequence again and resends it on the main thread after RETRY_DELAY.
 */
package jpushutil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import cn.jpush.android.api.JPushInterface;

/** 极光推送的标签与别名请求：按序号记录待完成的请求，失败时按错误码重试
 */
public class TagAliasManager {
    public static final int ACTION_ADD = 1;
    public static final int ACTION_SET = 2;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_CLEAN = 4;
    public static final int ACTION_GET = 5;
    public static final int ACTION_CHECK = 6;
    // 重试前等待的毫秒数
    public static final long RETRY_DELAY = 60 * 1000;
    public static int sequence;
    private static TagAliasManager instance;
    public final SparseArray<TagAliasBean> pendingActions = new SparseArray<>();
    private Context context;

    public static synchronized TagAliasManager getInstance() {
        if (instance == null) {
            instance = new TagAliasManager();
        }
        return instance;
    }

    public void init(Context context) {
        if (context != null) {
            // Keeping the application context means no activity is held; a null argument leaves
            // the earlier context in place.
            this.context = context.getApplicationContext();
        }
    }

    /** 记录请求并发给推送服务；上一个请求未完成时排队等待
     */
    public void handleAction(Context context, int sequence, TagAliasBean bean) {
        init(context);
        // A repeated sequence replaces the earlier bean.
        pendingActions.put(sequence, bean);
        AliasCallbackHelper.run(() -> send(sequence, bean));
    }

    private void send(int sequence, TagAliasBean bean) {
        // Only an alias request with ACTION_SET makes a call; any other bean is stored but sends
        // nothing.
        if (bean.isAliasAction && bean.action == ACTION_SET) {
            JPushInterface.setAlias(context, sequence, bean.alias);
        }
    }

    public String getActionName(int action) {
        switch (action) {
            case ACTION_ADD:
                return "add";
            case ACTION_SET:
                return "set";
            case ACTION_DELETE:
                return "delete";
            case ACTION_CLEAN:
                return "clean";
            case ACTION_GET:
                return "get";
            case ACTION_CHECK:
                return "check";
            default:
                return "unknown operation";
        }
    }

    /** 超时(6002)或服务器繁忙(6014)时延迟后重发同一请求并返回 true，否则返回 false
     */
    public boolean retryIfNeeded(int errorCode, TagAliasBean bean) {
        if (errorCode != 6002 && errorCode != 6014) {
            return false;
        }
        // SparseArray.indexOfValue compares with ==, so the same bean object must be passed in,
        // not an equal copy.
        int index = pendingActions.indexOfValue(bean);
        if (index < 0) {
            return false;
        }
        int retrySequence = pendingActions.keyAt(index);
        // The retry reuses the original sequence and calls send directly after 60 000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> send(retrySequence, bean), RETRY_DELAY);
        return true;
    }

    public static class TagAliasBean {
        public int action;
        public String alias;
        // true 表示别名请求
        public boolean isAliasAction;

        @Override
        public String toString() {
            return "TagAliasBean{action=" + action + ", alias=" + alias + ", isAliasAction=" + isAliasAction + "}";
        }
    }
}
