/*
 * Sends the push SDK's broadcast intents to the app, then checks three results: the notifications
 * posted through the shadow NotificationManager, the click callback the page set, and what
 * getNotification returns. setUp starts the host, takes JPushService by its registered name and
 * drains the activities already started. A later getNextStartedActivity therefore sees only what
 * the push handling launched.
 */
package io.dcloud.feature.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.ixvelin.lwglbase.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.PandoraEntry;

import java.util.List;

/**
 * Push broadcasts as the push SDK delivers them, the notifications they post and what the page
 * gets from the push module.
 */
@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {
    private Application app;
    private PandoraEntry entry;
    private JPushService push;

    @Before
    public void setUp() throws Exception {
        entry = Host.start(true);
        app = (Application) RuntimeEnvironment.getApplication();
        push = (JPushService) entry.module("lwgl-JPushService");
        // The empty body is deliberate: the loop just discards each queued start.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the host's own start
        }
    }

    private void deliver(Intent intent) {
        // setPackage limits the broadcast to this app's receivers, and idling the main looper runs
        // them before returning.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(app.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aMessageBecomesANotificationThatOpensThePage() throws Exception {
        Host.Calls clicks = new Host.Calls();
        push.setClickCallback(clicks);
        deliver(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra("cn.jpush.android.TITLE", "停工通知")
                .putExtra("cn.jpush.android.MESSAGE", "3号楼今日停工")
                .putExtra("cn.jpush.android.EXTRA", "{\"id\":\"m1\",\"orgId\":\"org-1\",\"messageType\":2}"));
        // An EXTRA that is not JSON still produces a notification.
        deliver(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra("cn.jpush.android.TITLE", "考勤提醒")
                .putExtra("cn.jpush.android.MESSAGE", "请及时打卡")
                .putExtra("cn.jpush.android.EXTRA", "not json"));

        // each message has its own notification id, so both stay
        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        // The posting order is not relied on, so the first notification is picked by its title.
        Notification first = posted.get(0).extras.getString(Notification.EXTRA_TITLE).equals("停工通知") ? posted.get(0) : posted.get(1);
        assertEquals("3号楼今日停工", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.ixvelin.lwgl.ju", first.getChannelId());

        // Firing the content intent runs the click handling: the page's callback gets the parsed
        // EXTRA JSON, and PandoraEntry is started.
        first.contentIntent.send();
        shadowOf(app.getMainLooper()).idle();
        JSONObject item = (JSONObject) clicks.last();
        assertEquals("m1", item.getString("id"));
        assertEquals(2, item.getIntValue("messageType"));
        assertEquals(PandoraEntry.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsAreKeptForThePage() {
        // A received notification is stored under the notification* keys. Its extras keep the id
        // and EXTRA but drop the app key and the title key, as the assertions below check.
        deliver(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "工资发放")
                .putExtra("cn.jpush.android.ALERT", "11月工资已发放")
                .putExtra("cn.jpush.android.NOTIFICATION_ID", 7)
                .putExtra("cn.jpush.android.APPKEY", "key")
                .putExtra("cn.jpush.android.EXTRA", "{\"recordId\":\"r9\"}"));
        // An opened notification is stored separately under openNotification*, and it also
        // launches PandoraEntry.
        deliver(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "安全培训")
                .putExtra("cn.jpush.android.ALERT", "明早8点培训")
                .putExtra("cn.jpush.android.NOTIFICATION_ID", 8));

        Host.Calls page = new Host.Calls();
        push.getNotification(page);
        JSONObject stored = (JSONObject) page.last();
        assertEquals("工资发放", stored.getString("notificationTitle"));
        assertEquals("11月工资已发放", stored.getString("notificationAlert"));
        JSONObject extras = stored.getJSONObject("notificationExtras");
        // Compared with get rather than a string getter, so the id must be kept as the number 7.
        assertEquals(7, extras.get("cn.jpush.android.NOTIFICATION_ID"));
        assertEquals("{\"recordId\":\"r9\"}", extras.getString("cn.jpush.android.EXTRA"));
        assertFalse(extras.containsKey("cn.jpush.android.APPKEY"));
        assertFalse(extras.containsKey("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
        assertEquals("安全培训", stored.getString("openNotificationTitle"));
        assertEquals("明早8点培训", stored.getString("openNotificationAlert"));
        assertEquals(8, stored.getJSONObject("openNotificationExtras").get("cn.jpush.android.NOTIFICATION_ID"));

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(PandoraEntry.class.getName(), launch.getComponent().getClassName());
    }
}
