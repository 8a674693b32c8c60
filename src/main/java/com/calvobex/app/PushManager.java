/*
 * Polls a web endpoint for pending notifications, shows each one as a system notification and
 * acknowledges the ones shown, repeating on an alarm. A saved installation id gates everything:
 * until setInstallationId stores a valid one, configured is false and neither scheduling nor
 * polling happens. schedule arms an alarm that fires PushReceiver, which calls pollFromReceiver.
 * The poll runs on a background thread, and its finally block re-arms the next alarm fifteen
 * minutes out. A static flag keeps two polls from overlapping, and a random per-device secret goes
 * with every request.
 */
package com.calvobex.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushManager {
  private static final String API = "https://app.pushhub.example/api.php?action=";
  /**
   * Interval between polls: 15 × 60 × 1000 = 900000 ms. Each finished or skipped poll re-arms the
   * alarm with this delay.
   */
  private static final long POLL_MS = 15L * 60L * 1000L;
  /**
   * Action of the alarm intent built by schedule. PushReceiver does not compare against it and
   * polls for any action it receives.
   */
  static final String ACTION_POLL = "com.calvobex.app.PUSH_POLL";
  private static final String CHANNEL_ID = "1kasb-push";
  private static final String PREFS = "1kasb-native";
  private static final String KEY_INSTALLATION = "push_installation_id";
  private static final String KEY_SECRET = "push_secret";
  static final String APP_VERSION = "0.8.5.6";
  /**
   * Set while a poll thread runs, so the app path and the alarm path never run pollInternal at the
   * same time. Each thread clears it in its finally block.
   */
  private static final AtomicBoolean POLLING = new AtomicBoolean(false);

  private PushManager() {}

  /**
   * Creates the channel before any notification can be posted and, if an id is already saved, arms
   * the first poll one minute out.
   */
  static void initialize(Context context) {
    Context app = context.getApplicationContext();
    createChannel(app);
    if (configured(app)) schedule(app, 60L * 1000L);
  }

  /**
   * Returns the stored secret if it has at least 20 characters; otherwise it makes and saves a new
   * one. 32 random bytes encode to 43 URL-safe characters without padding, so a generated value
   * always passes the length check next time.
   */
  static String getSecret(Context context) {
    SharedPreferences prefs = prefs(context);
    String current = prefs.getString(KEY_SECRET, "");
    if (current != null && current.length() >= 20) return current;
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    String generated = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    prefs.edit().putString(KEY_SECRET, generated).apply();
    return generated;
  }

  /**
   * Null, blank or malformed ids are dropped silently, and any earlier id stays in place. An
   * accepted id enables polling; schedule clamps the requested five seconds to one minute.
   */
  static void setInstallationId(Context context, String installationId) {
    String id = installationId == null ? "" : installationId.trim();
    // Allows 1 to 160 letters, digits, dots, underscores, colons or hyphens: "abc:12" passes,
    // while "a b" fails.
    if (!id.matches("^[A-Za-z0-9._:-]{1,160}$")) return;
    Context app = context.getApplicationContext();
    prefs(app).edit().putString(KEY_INSTALLATION, id).apply();
    schedule(app, 5L * 1000L);
  }

  static void pollAsync(Context context) {
    Context app = context.getApplicationContext();
    // compareAndSet claims the flag atomically. If another poll holds it, this call returns
    // without rescheduling and leaves that to the running poll.
    if (!configured(app) || !POLLING.compareAndSet(false, true)) return;
    new Thread(() -> {
      try { pollInternal(app); } finally { POLLING.set(false); schedule(app, POLL_MS); }
    }, "1kasb-push-poll").start();
  }

  /**
   * Called with the pending result from goAsync. Every path must call finish once, or the system
   * treats the broadcast as still running, so both early exits reschedule and then finish.
   */
  static void pollFromReceiver(Context context, BroadcastReceiver.PendingResult result) {
    Context app = context.getApplicationContext();
    // Not configured: schedule also returns at once here, so no alarm is set and the chain stops
    // until an id is saved.
    if (!configured(app)) { schedule(app, POLL_MS); result.finish(); return; }
    // A poll is already in flight; re-arming keeps the alarm chain going regardless.
    if (!POLLING.compareAndSet(false, true)) { schedule(app, POLL_MS); result.finish(); return; }
    new Thread(() -> {
      try { pollInternal(app); } finally { POLLING.set(false); schedule(app, POLL_MS); result.finish(); }
    }, "1kasb-push-receiver").start();
  }

  /**
   * Sends the id, secret and version to push-poll and shows each item that has a non-empty
   * deliveryId. It then posts the shown ids to push-ack. Any network, HTTP or JSON failure is
   * swallowed, so a failed poll just waits for the next alarm.
   */
  private static void pollInternal(Context context) {
    String installationId = prefs(context).getString(KEY_INSTALLATION, "");
    String secret = getSecret(context);
    if (installationId == null || installationId.isEmpty()) return;
    try {
      JSONObject request = new JSONObject();
      request.put("installationId", installationId);
      request.put("secret", secret);
      request.put("appVersion", APP_VERSION);
      JSONObject response = post("push-poll", request);
      JSONArray items = response.optJSONArray("items");
      if (items == null || items.length() == 0) return;
      List<String> delivered = new ArrayList<>();
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index);
        if (item == null) continue;
        String deliveryId = item.optString("deliveryId", "");
        if (deliveryId.isEmpty()) continue;
        // Missing fields fall back to defaults here, and showNotification maps any unknown target
        // to home.
        boolean shown = showNotification(
          context,
          deliveryId,
          item.optString("title", "1kasb"),
          item.optString("body", ""),
          item.optString("target", "home"),
          item.optString("targetId", "")
        );
        if (shown) delivered.add(deliveryId);
      }
      if (delivered.isEmpty()) return;
      // Acknowledge only the deliveries that were actually shown.
      JSONObject ack = new JSONObject();
      ack.put("installationId", installationId);
      ack.put("secret", secret);
      JSONArray ids = new JSONArray();
      for (String id : delivered) ids.put(id);
      ack.put("deliveryIds", ids);
      post("push-ack", ack);
    } catch (Exception ignored) {}
  }

  private static JSONObject post(String action, JSONObject payload) throws Exception {
    HttpURLConnection connection = null;
    try {
      // The pushhub.api system property, if set, replaces the base URL. The URL-encoded action is
      // appended after "action=".
      connection = (HttpURLConnection) new URL(System.getProperty("pushhub.api", API) + Uri.encode(action)).openConnection();
      connection.setConnectTimeout(9000);
      connection.setReadTimeout(9000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      // Redirects are not followed, so a 3xx reply falls outside 200–299 and ends in the exception
      // below.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-cache");
      connection.setRequestProperty("X-1kasb-App", "android-" + APP_VERSION);
      byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
      // Fixed-length mode declares the exact byte count of the UTF-8 body, which must match what
      // is written next.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      int code = connection.getResponseCode();
      // The error stream is drained on failure as well, before the status check throws.
      InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
      StringBuilder text = new StringBuilder();
      if (stream != null) {
        // readLine strips line breaks as the lines are joined, which JSON whitespace rules
        // tolerate.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
          String line;
          while ((line = reader.readLine()) != null) text.append(line);
        }
      }
      if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
      // An empty 2xx body becomes an empty object, so callers see no items rather than a parse
      // error.
      return new JSONObject(text.length() == 0 ? "{}" : text.toString());
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Returns false without posting if notifications are disabled or, on API 33 and up,
   * POST_NOTIFICATIONS is not granted. pollInternal then leaves that delivery unacknowledged.
   */
  private static boolean showNotification(Context context, String deliveryId, String title, String body, String target, String targetId) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null || !manager.areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    createChannel(context);
    String safeTarget = normalizeTarget(target);
    // Targets MainActivity explicitly with a URL that carries the normalized target and the target
    // id as query parameters.
    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.pushhub.example/app.php")
      .buildUpon().appendQueryParameter("native", "android").appendQueryParameter("app_version", APP_VERSION).appendQueryParameter("v", "0851").appendQueryParameter("push_target", safeTarget).appendQueryParameter("push_id", targetId == null ? "" : targetId).build(), context, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The request code here and the notify id below both come from deliveryId.hashCode(), so
    // showing the same delivery again replaces its earlier notification and intent.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, deliveryId.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
    Bitmap largeIcon = null;
    try {
      // The large icon is looked up by name at runtime. If it is missing or fails to decode, the
      // notification simply goes without it.
      int iconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
      if (iconId != 0) largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
    } catch (Exception ignored) {}
    builder.setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(title == null || title.trim().isEmpty() ? "1kasb" : title.trim())
      .setContentText(body == null ? "" : body.trim())
      .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body.trim()))
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .setColor(Color.rgb(150, 0, 24))
      .setCategory(Notification.CATEGORY_MESSAGE)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setWhen(System.currentTimeMillis());
    if (largeIcon != null) builder.setLargeIcon(largeIcon);
    // Before API 26 there are no channels, so priority and sound and vibration defaults are set on
    // the notification itself.
    if (Build.VERSION.SDK_INT < 26) {
      builder.setPriority(Notification.PRIORITY_HIGH);
      builder.setDefaults(Notification.DEFAULT_ALL);
    }
    manager.notify(CHANNEL_ID, deliveryId.hashCode(), builder.build());
    return true;
  }

  /**
   * Allows only the listed screen names. Null or any other value, such as "settings", becomes
   * home.
   */
  private static String normalizeTarget(String target) {
    if (target == null) return "home";
    switch (target) {
      case "home":
      case "learning":
      case "growth":
      case "services":
      case "eventsPage":
      case "eventCalendar":
      case "account":
      case "content":
      case "event": return target;
      default: return "home";
    }
  }

  /**
   * A fixed request code with FLAG_UPDATE_CURRENT means each call replaces the single pending
   * alarm instead of adding another. The delay is clamped to at least one minute: 5000 becomes
   * 60000, while 900000 stays.
   */
  static void schedule(Context context, long delayMs) {
    Context app = context.getApplicationContext();
    if (!configured(app)) return;
    AlarmManager alarm = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    if (alarm == null) return;
    Intent intent = new Intent(app, PushReceiver.class).setAction(ACTION_POLL);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 8501, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The alarm fires once and may wake the device while idle. Because it is one-shot, every poll
    // path calls schedule again.
    alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Math.max(60L * 1000L, delayMs), pendingIntent);
  }

  /**
   * Called at initialization and before each notification; creating a channel with an existing id
   * does not add a duplicate.
   */
  private static void createChannel(Context context) {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "اعلان‌های 1kasb", NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("رویدادها، محتوا و پیام‌های مهم 1kasb");
    channel.enableVibration(true);
    channel.setShowBadge(true);
    manager.createNotificationChannel(channel);
  }

  /**
   * A saved non-empty installation id is the single switch for both scheduling and polling.
   */
  private static boolean configured(Context context) {
    String id = prefs(context).getString(KEY_INSTALLATION, "");
    return id != null && !id.isEmpty();
  }

  private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
}
