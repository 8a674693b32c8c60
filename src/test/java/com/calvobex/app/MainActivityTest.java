package com.calvobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LINK = "https://app.pushhub.example/app.php?native=android&push_target=event&push_id=";

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launcherStartLoadsTheWebAppRegistersTheBridgeAndAsksForNotifications() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WebView view = webView(activity);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals("https://app.pushhub.example/app.php?native=android&app_version=0.8.5.6&v=0851",
                shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getJavascriptInterface(MainActivity.BRIDGE_NAME) instanceof MainActivity.Bridge);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("1kasb-push"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pushIntentsLoadTheirDeepLinkAtStartAndWhileRunning() {
        Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "7"), RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, first).setup();
        WebView view = webView(controller.get());
        assertEquals(LINK + "7", shadowOf(view).getLastLoadedUrl());

        Intent second = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "8"), RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        controller.newIntent(second);
        assertEquals(LINK + "8", shadowOf(view).getLastLoadedUrl());
    }
}
