package com.jaldetor.milanbazar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shreyaspatil.easyupipayment.model.PaymentApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PointAddActivityTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(0, "stubs/apiserver/data.json");
        System.setProperty("api.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the screen as the launcher does, for a user that the app's sign-in wrote to the preferences. */
    static PointAddActivity open(String userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MilnBZarNSharePrfs", 0).edit()
                .putString("userid", userId).putString("mobile", "9876543210").putString("mail", "user@example.com").commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(PointAddActivity.class, launch).setup().get();
    }

    /** Runs the main looper until the condition holds, as the server's answers come in. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    static PointAddActivity openLoaded(String userId) throws InterruptedException {
        PointAddActivity activity = open(userId);
        assertTrue(waitFor(() -> activity.upi_payment_id != null && activity.max_amt != 0));
        return activity;
    }

    private static String snackbar(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView text = content.getChildAt(content.getChildCount() - 1)
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static String click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return snackbar(activity);
    }

    @Test
    public void backButtonClosesTheScreen() throws Exception {
        PointAddActivity activity = openLoaded("1");
        activity.findViewById(R.id.milnbzrbackpagebtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uploadProgressShowsThenDismissesTheDialog() throws Exception {
        PointAddActivity activity = openLoaded("1");
        activity.uploadStart();
        assertTrue(activity.progressDoalog.isShowing());
        assertEquals("Upload started", ShadowToast.getTextOfLatestToast());
        activity.onProgressUpdate(40);
        assertEquals(40, activity.progressDoalog.getProgress());
        activity.onFinish();
        assertFalse(activity.progressDoalog.isShowing());
    }
}
