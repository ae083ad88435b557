/*
 * Tests push handling from start to finish. Registration runs through
 * SwrveUtilsGcmDeviceRegistration while a CamCheck activity exists, Bundles are delivered to the
 * service's onMessageReceived, and the test then reads what the NotificationManager holds. It
 * covers grouping by app group name and the summary flag, and the tap intent back to CamCheck. It
 * also covers a message without text, a null group, processIntent handing a tapped push to the
 * game, and the newest-first order of PushNotificationComparator.
 */
package com.evtetec.dcpi.swrveutils.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.evtetec.dcpi.swrveutils.gcm.notifications.PushNotificationComparator;
import com.prinonor.disneymagicbrushtimer_goo.CamCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so each test gets its own service.
     */
    private final SwrveUtilsGcmIntentService service = Robolectric.buildService(SwrveUtilsGcmIntentService.class).create().get();

    private void register(String appGroupName) {
        // A set-up CamCheck must exist first; SwrveUtilsPluginTest shows that registration fails
        // without a current activity.
        Robolectric.buildActivity(CamCheck.class).setup();
        SwrveUtilsGcmDeviceRegistration.registerDevice("PushObject", "sender-1", "Magic", "app_icon", "app_icon", "app_icon", 0xff3366, appGroupName);
    }

    private void push(String text) {
        Bundle message = new Bundle();
        message.putString("text", text);
        service.onMessageReceived("sender-1", message);
    }

    /** The posted notifications, oldest first. */
    private List<StatusBarNotification> posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<StatusBarNotification> all = new ArrayList<>(Arrays.asList(manager.getActiveNotifications()));
        // Notification ids are taken to grow with each post, so sorting by id puts the oldest
        // first.
        all.sort(Comparator.comparingInt(StatusBarNotification::getId));
        return all;
    }

    private static boolean isSummary(StatusBarNotification posted) {
        // Tests the FLAG_GROUP_SUMMARY bit, which is set only on a group's summary notification.
        return (posted.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    @Test
    public void pushesAreGroupedWithTheFirstAsSummary() {
        register("family");
        // An empty Intent before the first and the third push means that each push right after
        // processIntent is posted as the summary. The posted list therefore reads summary, child,
        // summary.
        SwrveUtilsGcmIntentService.processIntent(app, new Intent());
        push("Brush time!");
        push("Two minutes left");
        SwrveUtilsGcmIntentService.processIntent(app, new Intent());
        push("Well done");

        List<StatusBarNotification> posted = posted();
        // Three pushes give three notifications: sharing the tag "family" did not make any replace
        // another.
        assertEquals(3, posted.size());
        for (StatusBarNotification each : posted) {
            assertEquals("family", each.getTag());
            assertEquals("family", each.getNotification().getGroup());
        }
        assertTrue(isSummary(posted.get(0)));
        assertTrue(!isSummary(posted.get(1)));
        assertTrue(isSummary(posted.get(2)));
        assertEquals("Brush time!", posted.get(0).getNotification().extras.getString(Notification.EXTRA_TEXT));

        // The Robolectric shadow returns the Intent that is wrapped in the notification's
        // contentIntent.
        Intent tap = shadowOf(posted.get(0).getNotification().contentIntent).getSavedIntent();
        assertEquals(CamCheck.class.getName(), tap.getComponent().getClassName());
        // The tap intent carries the push as a "notificationData" string containing its text.
        assertTrue(tap.getStringExtra("notificationData").contains("Brush time!"));
    }

    @Test
    public void messageWithoutTextShowsNothingAndGroupDefaults() {
        register(null);
        // A message without "text" posts nothing.
        service.onMessageReceived("sender-1", new Bundle());
        assertEquals(0, posted().size());

        push("Brush time!");
        // When the group name is null, the tag falls back to "swrveutils".
        assertEquals("swrveutils", posted().get(0).getTag());
    }

    @Test
    public void processIntentHandsTheTappedPushToTheGame() {
        register("family");
        // The notificationData string is forwarded as it stands to the game object's
        // OpenedFromPushNotification.
        SwrveUtilsGcmIntentService.processIntent(app, new Intent().putExtra("notificationData", "{\"text\":\"Hi\"}"));
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(
                item -> item.msg.equals("UnitySendMessage PushObject.OpenedFromPushNotification({\"text\":\"Hi\"})")));
    }

    @Test
    public void comparatorPutsNewestFirstAndUnreadableDatesEqual() throws Exception {
        JSONObject old = new JSONObject().put("date", 100L);
        JSONObject mid = new JSONObject().put("date", 200L);
        JSONObject recent = new JSONObject().put("date", 300L);
        List<JSONObject> notifications = new ArrayList<>(Arrays.asList(mid, old, recent));
        // Sorted by the numeric "date", newest first: 300, 200, 100.
        Collections.sort(notifications, new PushNotificationComparator());
        assertEquals(Arrays.asList(recent, mid, old), notifications);

        JSONObject unreadable = new JSONObject().put("date", "yesterday");
        // A non-numeric date, or a missing one, compares as equal, so the stable sort leaves such
        // items in their input order relative to each other.
        assertEquals(0, new PushNotificationComparator().compare(unreadable, recent));
        assertEquals(0, new PushNotificationComparator().compare(old, new JSONObject()));
    }
}
