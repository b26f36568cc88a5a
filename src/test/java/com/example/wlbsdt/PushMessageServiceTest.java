package com.example.wlbsdt;

import static com.example.wlbsdt.TestSupport.app;
import static com.example.wlbsdt.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.core.AppState;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import jpushutil.TagAliasManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class PushMessageServiceTest {
    /**
     * setupService creates the service through its normal lifecycle, so its callbacks run as they
     * would once delivered by the SDK.
     */
    private final PushMessageService service = Robolectric.setupService(PushMessageService.class);

    /**
     * Builds the result the SDK would send back for the request with this sequence number, then
     * delivers it.
     */
    private void aliasResult(int sequence, int errorCode) {
        JPushMessage message = new JPushMessage();
        message.sequence = sequence;
        message.errorCode = errorCode;
        service.onAliasOperatorResult(app(), message);
    }

    @Test
    public void setAliasReachesPushServiceAndSuccessRemovesTheRequest() throws Exception {
        MainActivity main = launch(true);
        main.jsBridge.setAlias("u1");
        int sequence = JPushInterface.aliasSequence;
        assertEquals("u1", JPushInterface.alias);
        assertEquals("u1", TagAliasManager.getInstance().pendingActions.get(sequence).alias);
        aliasResult(sequence, 0);
        assertNull(TagAliasManager.getInstance().pendingActions.get(sequence));
    }

    @Test
    public void retryableFailureResendsWhileOtherFailureAndUnknownSequenceEndTheOperation() throws Exception {
        MainActivity main = launch(true);
        main.jsBridge.setAlias("u1");
        int first = JPushInterface.aliasSequence;
        main.jsBridge.setAlias("u2");
        // The second request waits while the first is still pending, so "u1" is still the alias
        // last sent.
        assertEquals("u1", JPushInterface.alias);

        aliasResult(first, 6002);
        assertNotNull(TagAliasManager.getInstance().pendingActions.get(first));
        // The alias is cleared so the retry can be seen when it sends "u1" again.
        JPushInterface.alias = null;
        // Error 6002 keeps the request and resends it with the same sequence after
        // TagAliasManager.RETRY_DELAY.
        ShadowLooper.idleMainLooper(TagAliasManager.RETRY_DELAY, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("u1", JPushInterface.alias);
        assertEquals(first, JPushInterface.aliasSequence);

        // Error 6001 ends the first request, and the queued "u2" is sent next.
        aliasResult(first, 6001);
        assertEquals("u2", JPushInterface.alias);
        main.jsBridge.setAlias("u3");
        assertEquals("u2", JPushInterface.alias);
        // A result for a sequence nobody sent still finishes the current operation, which lets the
        // queued "u3" go out.
        aliasResult(-1, 0);
        assertEquals("u3", JPushInterface.alias);
        // Completing "u3" leaves no request pending in the manager.
        aliasResult(JPushInterface.aliasSequence, 0);
    }

    @Test
    public void openedNotificationSetsBadgeAndRoutesItsUrl() throws Exception {
        NotificationMessage message = new NotificationMessage();
        // applyCount is a quoted number, and it becomes a badge of 5.
        message.notificationExtras = "{\"applyCount\":\"5\",\"url\":\"https://n.example/\"}";
        AppState.pageType = "";
        service.onNotifyMessageOpened(app(), message);
        assertEquals(5, JPushInterface.badgeNumber);
        // With no activity running, the url goes to a new MainActivity started from the
        // application context.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://n.example/", started.getStringExtra("url"));

        MainActivity main = launch(false);
        service.onNotifyMessageOpened(app(), message);
        started = shadowOf(main).getNextStartedActivity();
        // While MainActivity runs, the page opens in OtherActivity instead.
        assertEquals(OtherActivity.class.getName(), started.getComponent().getClassName());
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class, started).setup().get();
        service.onNotifyMessageOpened(app(), message);
        // Once OtherActivity is running, a further notification is started from it, carrying the
        // same url.
        assertEquals("https://n.example/", shadowOf(other).getNextStartedActivity().getStringExtra("url"));
    }
}
