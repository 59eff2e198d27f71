/*
 * Robolectric tests run PointAddActivity against a local ApiServer that each test starts afresh on
 * a free port. The server's URL goes into the api.url property, which ApiClient reads whenever it
 * builds a client. open() writes the signed-in user to shared preferences before launching the
 * screen, and waitFor pumps the main looper until the fields that the server's answers fill are
 * set. Payment tests register fake UPI apps in the package manager and submit through the screen's
 * own views. They then take the intent the screen starts, feed a result back, and check the
 * toasts, snackbars and what the server recorded.
 */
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
import com.shreyaspatil.easyupipayment.model.TransactionDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PointAddActivityTest {
    private ApiServer server;

    /**
     * A new server per test rereads the data file, so payments recorded in one test never reach
     * the next; port 0 takes any free port.
     */
    @Before
    public void startServer() throws Exception {
        server = new ApiServer(0, "stubs/apiserver/data.json");
        // ApiClient reads this property on every getClient call, so it must be set before the
        // screen opens; a later change only reaches clients built afterwards.
        System.setProperty("api.url", server.url());
    }

    @After
    public void stopServer() {
        // Stops at once and frees the port; api.url keeps the old address until the next test sets
        // it again.
        server.stop();
    }

    /** Opens the screen as the launcher does, for a user that the app's sign-in wrote to the preferences. */
    static PointAddActivity open(String userId) {
        // Mode 0 is MODE_PRIVATE; commit() writes synchronously, so the user id is stored before
        // the activity built below reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MilnBZarNSharePrfs", 0).edit()
                .putString("userid", userId).putString("mobile", "9876543210").putString("mail", "user@example.com").commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and into a visible window
        // before returning.
        PointAddActivity activity = Robolectric.buildActivity(PointAddActivity.class, launch).setup().get();
        // Robolectric answers Activity.getCurrentFocus() from a field of its own: hand it the window's focus, as a device would
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        return activity;
    }

    /** Runs the main looper until the condition holds, as the server's answers come in. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep each, so roughly five seconds or more pass before it
        // gives up and returns false; the sleep gives answers that arrive on other threads time to
        // land.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is read right after each idle, so work posted by an answer has already
            // run.
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    static PointAddActivity openLoaded(String userId) throws InterruptedException {
        PointAddActivity activity = open(userId);
        // The condition treats a null upi_payment_id or a max_amt of 0 as not loaded yet.
        assertTrue(waitFor(() -> activity.upi_payment_id != null && activity.max_amt != 0));
        return activity;
    }

    private static String snackbar(Activity activity) {
        // A shown snackbar is taken to be the last child of the content frame; when that child has
        // no snackbar text view, the result is null, which waitFor callers read as not shown yet.
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView text = content.getChildAt(content.getChildCount() - 1)
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static String click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Advances the paused main looper's clock by 600 ms, so delayed work from the click, such
        // as the snackbar appearing, runs before it is read.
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
        // The upload callbacks are called directly and no upload happens, so this checks only the
        // dialog and toast they drive.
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
        // Clicking the request view opens a dialog filled from the bank_details the server returns
        // from its data file.
        activity.findViewById(R.id.milnbzrtvrequestview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Asha Traders", text(dialog, R.id.tvacholdername));
        assertEquals("001234567890", text(dialog, R.id.tvaccountnumber));
        assertEquals("SBIN0001234", text(dialog, R.id.tvifscode));
        Spanned info = (Spanned) ((TextView) dialog.findViewById(R.id.tv)).getText();
        // The first StyleSpan in the instruction text must cover exactly the bold sentence; with
        // no span at all, the [0] index throws.
        StyleSpan bold = info.getSpans(0, info.length(), StyleSpan.class)[0];
        assertEquals("Do not forget to enter Request Number as Payment Reference while processing the deposit.",
                info.subSequence(info.getSpanStart(bold), info.getSpanEnd(bold)).toString());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void lastRequestShowsItsStatus() throws Exception {
        // Each row holds a user id, then the expected request number, amount, date and status
        // texts of that user's last request in the data file; the limits 100 and 10000 come from
        // the same file.
        String[][] users = {{"1", "REQ4", "500 Points", "2026-12-01", "Pending"},
                {"2", "REQ2", "250 Points", "2026-11-25", "Rejected"}, {"3", "REQ3", "1000 Points", "2026-11-28", "Approved"}};
        for (String[] user : users) {
            // A new activity for each user against the same server; open() rewrites the stored
            // user id each time.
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
        // User 9 has no requests, so the server answers status false with its msg; this test
        // therefore waits for the snackbar, not for the loaded fields.
        PointAddActivity activity = open("9");
        assertTrue(waitFor(() -> snackbar(activity) != null));
        assertEquals("No fund request found", snackbar(activity));
        // The details block stays hidden when there is no request to show.
        assertEquals(View.GONE, activity.rldetails.getVisibility());
    }

    @Test
    public void serverErrorsShowTheirSnackbar() throws Exception {
        // With this base path, every call goes to /missing/..., which the server does not route,
        // so it answers 404 with an empty body; Retrofit accepts the base URL only because it
        // still ends in a slash.
        System.setProperty("api.url", server.url() + "missing/");
        PointAddActivity notFound = open("1");
        assertTrue(waitFor(() -> snackbar(notFound) != null));
        assertEquals(notFound.getString(R.string.error404), snackbar(notFound));

        // Once the server has stopped, nothing listens on its port, so the calls fail to connect
        // and the screen shows the server error instead of the 404 text.
        server.stop();
        System.setProperty("api.url", server.url());
        PointAddActivity noServer = open("1");
        assertTrue(waitFor(() -> snackbar(noServer) != null));
        assertEquals(noServer.getString(R.string.serverError), snackbar(noServer));
    }

    /** Plays the device: a share chooser and both UPI apps, each taking upi:// links. */
    private static void installUpiApps() throws Exception {
        // Registers a chooser and, for each PaymentApp, an activity named after its package plus
        // .Pay whose filter takes VIEW intents with the upi scheme, so an intent restricted to
        // that package resolves.
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName chooser = new ComponentName("android", "android.ChooserActivity");
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addActivityIfNotPresent(chooser);
        packageManager.addIntentFilterForActivity(chooser, choose);
        for (PaymentApp app : PaymentApp.values()) {
            ComponentName pay = new ComponentName(app.getPackageName(), app.getPackageName() + ".Pay");
            IntentFilter upi = new IntentFilter(Intent.ACTION_VIEW);
            upi.addCategory(Intent.CATEGORY_DEFAULT);
            upi.addDataScheme("upi");
            packageManager.addActivityIfNotPresent(pay);
            packageManager.addIntentFilterForActivity(pay, upi);
        }
    }

    /** Enters the points, chooses the app and submits: the intent that the UPI app receives, if any. */
    private static Intent submit(PointAddActivity activity, String points, int appButton) {
        // The app button is clicked before submit so that the payment goes to that app;
        // getNextStartedActivityForResult removes the intent it returns, so each call sees only
        // the newest payment.
        activity.edtpoint.setText(points);
        activity.findViewById(appButton).performClick();
        activity.btnsubmit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** The UPI app answers the payment intent, with a response extra where given. */
    private static void answer(PointAddActivity activity, Intent payment, String response) {
        // With no response, the result is RESULT_CANCELED with no data, which the payment library
        // reports as a cancel; receiveResult delivers the result under the request code the
        // payment intent was started with.
        Intent data = response == null ? null : new Intent().putExtra("response", response);
        shadowOf(activity).receiveResult(payment, response == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entryChecksRefuseBeforeAnyPayment() throws Exception {
        installUpiApps();
        PointAddActivity activity = openLoaded("1");
        // Each refused entry shows its snackbar: 99 and 10001 fall just outside the 100 to 10000
        // limits loaded from the server, and 98765432100 is too big for an int yet gets the same
        // range message.
        assertEquals("Please enter your point", click(activity, R.id.btnnext));
        activity.edtpoint.setText("99");
        assertEquals("minimum point 100 and Maximum point 10000", click(activity, R.id.btnnext));
        activity.edtpoint.setText("10001");
        assertEquals("minimum point 100 and Maximum point 10000", click(activity, R.id.btnnext));
        activity.edtpoint.setText("98765432100");
        assertEquals("minimum point 100 and Maximum point 10000", click(activity, R.id.btnnext));
        activity.edtpoint.setText("500");
        assertEquals("Please choose payment method", click(activity, R.id.btnnext));
        // No refused entry may start a payment app.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void chosenAppReceivesThePaymentLink() throws Exception {
        installUpiApps();
        PointAddActivity activity = openLoaded("1");
        // Choosing Google Pay first and then PhonePe inside submit checks that the two radio
        // buttons exclude each other and that the last choice sets the intent's package.
        activity.rbgoogle.performClick();
        assertTrue(activity.rbgoogle.isChecked());
        assertFalse(activity.rbphonepe.isChecked());
        Intent payment = submit(activity, "700", R.id.rbphonepe);
        assertTrue(activity.rbphonepe.isChecked());
        assertFalse(activity.rbgoogle.isChecked());
        assertEquals("com.phonepe.app", payment.getPackage());
        Uri link = payment.getData();
        assertEquals("upi://pay", link.getScheme() + "://" + link.getHost());
        assertEquals("ashatraders@upi", link.getQueryParameter("pa"));
        // The entered 700 reaches the link with two decimals, as 700.00.
        assertEquals("700.00", link.getQueryParameter("am"));
    }

    @Test
    public void successfulPaymentIsRecorded() throws Exception {
        installUpiApps();
        // User 2's last request reads 250 Points, Rejected, so the reopened screen below shows
        // whether the new payment became the last request.
        PointAddActivity activity = openLoaded("2");
        Intent payment = submit(activity, "700", R.id.rbgoogle);
        assertEquals("com.google.android.apps.nbu.paisa.user", payment.getPackage());
        // A SUCCESS status makes the library report a completed transaction; the screen then
        // toasts Success and sends the payment to the server.
        answer(activity, payment, "txnId=AX1&responseCode=00&Status=SUCCESS&txnRef=" + activity.transactionId);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // the recording call's answer dismisses the loading dialog: show it to see that answer come in
        activity.pDialog.show();
        assertTrue(waitFor(() -> !activity.pDialog.isShowing()));
        // the payment library reports the same transaction again: the server refuses to credit it twice, and says so
        activity.onTransactionCompleted(new TransactionDetails("txnId=AX1&responseCode=00&Status=SUCCESS"));
        assertTrue(waitFor(() -> snackbar(activity) != null));
        assertEquals("This transaction is already recorded", snackbar(activity));

        // The server appended the recorded payment to user 2's requests, so it is now the last one
        // and reads 700 Points, Approved.
        PointAddActivity reopened = openLoaded("2");
        assertEquals("700 Points", reopened.tvrequestamount.getText().toString());
        assertEquals("Approved", reopened.tvrequeststatus.getText().toString());
    }

    @Test
    public void unpaidAnswersRecordNothing() throws Exception {
        installUpiApps();
        PointAddActivity activity = openLoaded("1");
        // A FAILURE answer, a SUBMITTED answer and a cancel, each on a fresh submit from the same
        // screen, paired with the toast each must produce.
        String[][] answers = {{"Status=FAILURE&responseCode=U30", "Failed"},
                {"Status=SUBMITTED&responseCode=00", "Pending | Submitted"}, {null, "Cancelled by user"}};
        for (String[] answer : answers) {
            answer(activity, submit(activity, "700", R.id.rbgoogle), answer[0]);
            assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
        }
        // User 1's last request is still the one from the data file, so none of the three answers
        // was recorded.
        assertEquals("REQ4", openLoaded("1").tvrequestnumber.getText().toString());
    }

    @Test
    public void noUpiAppToTakeThePayment() throws Exception {
        PointAddActivity activity = openLoaded("1");
        // Without installUpiApps, nothing resolves the payment intent, so no activity starts and
        // the screen shows a toast instead.
        assertNull(submit(activity, "700", R.id.rbgoogle));
        assertEquals("No UPI app found, please install one to continue", ShadowToast.getTextOfLatestToast());
    }
}
