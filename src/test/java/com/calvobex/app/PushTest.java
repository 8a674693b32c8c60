package com.calvobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import pushhub.PushHubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final long POLL_MS = 15L * 60L * 1000L;

    private Application app;
    private PushHubServer server;
    private MainActivity.Bridge bridge;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = new PushHubServer();
        System.setProperty("pushhub.api", server.api());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.Bridge) shadowOf(MainActivityTest.webView(activity)).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    @After
    public void tearDown() {
        System.clearProperty("pushhub.api");
        server.close();
    }

    private ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }

    private NotificationManager notifications() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /** Fires the poll alarm and waits until the poll has set the next one. */
    private void fireAlarm() throws Exception {
        alarms().getNextScheduledAlarm().operation.send();
        awaitNextPoll();
    }

    private void awaitNextPoll() throws Exception {
        ShadowLooper.idleMainLooper();
        long deadline = System.nanoTime() + 10_000_000_000L;
        ShadowAlarmManager.ScheduledAlarm next;
        while ((next = alarms().peekNextScheduledAlarm()) == null || next.triggerAtTime != SystemClock.elapsedRealtime() + POLL_MS) {
            assertTrue("the next poll was not scheduled", System.nanoTime() < deadline);
            Thread.sleep(20);
        }
    }

    /** What the stand-in still holds for an installation, read through its own API. */
    private int pendingAt(String installationId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.api() + "push-poll").openConnection();
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(new JSONObject().put("installationId", installationId).toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items").length();
    }

    @Test
    public void thePageRegistersAValidInstallationIdAndGetsOneStableSecret() {
        bridge.setPushInstallationId("bad id");
        bridge.setPushInstallationId("");
        assertNull(alarms().peekNextScheduledAlarm());

        bridge.setPushInstallationId("inst-1");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60_000L, alarm.triggerAtTime);
        assertEquals(PushManager.ACTION_POLL, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals("inst-1", app.getSharedPreferences("1kasb-native", Context.MODE_PRIVATE).getString("push_installation_id", ""));
        bridge.setPushInstallationId("bad/id");
        assertEquals("inst-1", app.getSharedPreferences("1kasb-native", Context.MODE_PRIVATE).getString("push_installation_id", ""));

        String secret = bridge.pushSecret();
        assertEquals(43, secret.length());
        assertEquals(secret, bridge.pushSecret());
    }

    @Test
    public void anAppStartWithAStoredIdPollsAtOnce() throws Exception {
        bridge.setPushInstallationId("inst-1");
        server.queue("inst-1", "d1", "Title", "Body", "home", "");

        Robolectric.buildActivity(MainActivity.class).setup();
        awaitNextPoll();

        assertEquals(1, shadowOf(notifications()).size());
        assertEquals(0, pendingAt("inst-1"));
    }

    @Test
    public void theAlarmPollsShowsDeliveriesAndAcknowledgesOnlyTheShownOnes() throws Exception {
        bridge.setPushInstallationId("inst-1");
        server.queue("inst-1", "d1", "New episode", "Listen now", "event", "42");
        server.queue("inst-1", "d2", "Hello", "Body", "nowhere", "");
        server.queue("inst-1", null, "No id", "Skipped", "home", "");
        server.queue("inst-2", "d3", "Other", "Not ours", "home", "");

        fireAlarm();

        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(2, shown.size());
        Notification first = shadowOf(notifications()).getNotification("1kasb-push", "d1".hashCode());
        assertEquals("New episode", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Listen now", first.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("event", open.getData().getQueryParameter("push_target"));
        assertEquals("42", open.getData().getQueryParameter("push_id"));
        Intent second = shadowOf(shadowOf(notifications()).getNotification("1kasb-push", "d2".hashCode()).contentIntent).getSavedIntent();
        assertEquals("home", second.getData().getQueryParameter("push_target"));

        assertEquals(1, pendingAt("inst-1"));
        assertEquals(1, pendingAt("inst-2"));
    }

    @Test
    public void nothingIsShownOrAcknowledgedWhenNotificationsAreOffOrTheServerFails() throws Exception {
        bridge.setPushInstallationId("inst-1");
        server.queue("inst-1", "d1", "Title", "Body", "home", "");
        shadowOf(notifications()).setNotificationsEnabled(false);

        fireAlarm();
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(1, pendingAt("inst-1"));

        shadowOf(notifications()).setNotificationsEnabled(true);
        System.setProperty("pushhub.api", server.api() + "unknown-");
        fireAlarm();
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(1, pendingAt("inst-1"));
    }

    @Test
    public void bootSetsThePollAlarmAgain() throws Exception {
        bridge.setPushInstallationId("inst-1");
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(alarms().peekNextScheduledAlarm().operation);
        assertNull(alarms().peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitNextPoll();

        assertEquals(PushManager.ACTION_POLL, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }
}
