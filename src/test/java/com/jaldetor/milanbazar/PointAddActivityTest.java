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

    @Test
    public void bankDetailsDialogShowsTheAdminAccountAndInstructions() throws Exception {
        PointAddActivity activity = openLoaded("1");
        activity.findViewById(R.id.milnbzrtvrequestview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Asha Traders", text(dialog, R.id.tvacholdername));
        assertEquals("001234567890", text(dialog, R.id.tvaccountnumber));
        assertEquals("SBIN0001234", text(dialog, R.id.tvifscode));
        Spanned info = (Spanned) ((TextView) dialog.findViewById(R.id.tv)).getText();
        StyleSpan bold = info.getSpans(0, info.length(), StyleSpan.class)[0];
        assertEquals("Do not forget to enter Request Number as Payment Reference while processing the deposit.",
                info.subSequence(info.getSpanStart(bold), info.getSpanEnd(bold)).toString());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void lastRequestShowsItsStatus() throws Exception {
        String[][] users = {{"1", "REQ4", "500 Points", "2026-12-01", "Pending"},
                {"2", "REQ2", "250 Points", "2026-11-25", "Rejected"}, {"3", "REQ3", "1000 Points", "2026-11-28", "Approved"}};
        for (String[] user : users) {
            PointAddActivity activity = openLoaded(user[0]);
            assertEquals(user[1], activity.tvrequestnumber.getText().toString());
            assertEquals(user[2], activity.tvrequestamount.getText().toString());
            assertEquals(user[3], activity.tvrequestday.getText().toString());
            assertEquals(user[4], activity.tvrequeststatus.getText().toString());
            assertEquals(View.VISIBLE, activity.rldetails.getVisibility());
            assertEquals(View.VISIBLE, activity.btnupload.getVisibility());
            assertEquals(100, activity.min_amt);
            assertEquals(10000, activity.max_amt);
        }
    }

    @Test
    public void userWithNoRequestGetsTheServersMessage() throws Exception {
        PointAddActivity activity = open("9");
        assertTrue(waitFor(() -> snackbar(activity) != null));
        assertEquals("No fund request found", snackbar(activity));
        assertEquals(View.GONE, activity.rldetails.getVisibility());
    }

    @Test
    public void serverErrorsShowTheirSnackbar() throws Exception {
        System.setProperty("api.url", server.url() + "missing/");
        PointAddActivity notFound = open("1");
        assertTrue(waitFor(() -> snackbar(notFound) != null));
        assertEquals(notFound.getString(R.string.error404), snackbar(notFound));

        server.stop();
        System.setProperty("api.url", server.url());
        PointAddActivity noServer = open("1");
        assertTrue(waitFor(() -> snackbar(noServer) != null));
        assertEquals(noServer.getString(R.string.serverError), snackbar(noServer));
    }
}
