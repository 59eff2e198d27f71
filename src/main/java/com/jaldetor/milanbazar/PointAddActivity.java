/*
 * Lets a signed-in user buy points by paying through a UPI app, and shows the user's most recent
 * fund request. onCreate reads the user's id, mobile and mail from shared preferences and starts
 * two Retrofit calls. One fills the admin bank fields and the payee UPI id; the other sets the
 * min/max point limits and the last-request panel. The submit button checks the amount and the
 * chosen app, then pay() hands the request to EasyUpiPayment. The library reports back through the
 * PaymentStatusListener methods, and only a SUCCESS result posts the transaction id and amount to
 * the server.
 */
package com.jaldetor.milanbazar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaldetor.milanbazar.Utility.APPApi;
import com.jaldetor.milanbazar.Utility.ApiClient;
import com.jaldetor.milanbazar.Utility.AppConstent;
import com.jaldetor.milanbazar.Utility.ProgressRequestBody;
import com.jaldetor.milanbazar.Utility.Utility;
import com.shreyaspatil.easyupipayment.EasyUpiPayment;
import com.shreyaspatil.easyupipayment.listener.PaymentStatusListener;
import com.shreyaspatil.easyupipayment.model.PaymentApp;
import com.shreyaspatil.easyupipayment.model.TransactionDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts both as the UPI library's status listener (set in pay) and as the upload-progress callback
 * that drives progressDoalog.
 */
public class PointAddActivity extends AppCompatActivity implements ProgressRequestBody.UploadCallbacks, PaymentStatusListener {
    AppCompatButton btnsubmit,btnupload;
    EditText edtpoint;
    SharedPreferences prefs;
    String userid;
    File file;
    ProgressDialog progressDoalog;
    LinearLayout milnbzrbacklayout;
    ProgressDialog pDialog;
    APPApi appApi;
    ImageView milnbzrbackpagebtn;
    /**
     * The request views show the last fund request; tvrequeststatus holds its status word, and
     * tvtitleamount is revealed together with the entry area.
     */
    TextView tvrequestnumber,tvrequestamount,tvrequestday,milnbzrtvrequestview,tvrequeststatus,tvtitleamount;
    RelativeLayout rldetails,rl;
    /**
     * Bank and UPI fields are written by apiadminbankdetails and request fields by
     * apilastfundrequestdetail; all stay null until their response arrives.
     */
    String ac_holder_name,account_number,ifsc_code,upi_payment_id,request_amount,request_number,insert_date;
    RadioButton rbphonepe, rbgoogle;
    /**
     * transactionId is generated anew on each pay() call and is reused by onTransactionSuccess as
     * both txn_id and txn_ref.
     */
    String transactionId,mobile,email,fund_request_id;
    /**
     * Both limits start at 0 and are only replaced when the last-request response parses, so until
     * then any entry other than "0" fails the range check.
     */
    int min_amt=0,max_amt=0;
    private EasyUpiPayment easyUpiPayment;
    /**
     * Request code that onActivityResult compares against before parsing a UPI response.
     */
    final int UPI_PAYMENT = 0;
    /**
     * Selects the branch in onActivityResult; only the value 1 leads to response parsing, and this
     * class never assigns it.
     */
    int methodchoose = 0;
    /**
     * Lower-cased txnRef value written by upiPaymentDataOperation when the response contains that
     * key.
     */
    String txnref ="";
    /**
     * Server status code of the last request: "0" pending, "1" rejected, anything else approved.
     */
    String request_status = "";
    String str = "";

    /**
     * Payment app choice: "0" means none picked (submit refuses), "1" maps to GOOGLE_PAY and "2"
     * to PHONE_PE in pay().
     */
    String paymentoption="0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_app_point);

        edtpoint = findViewById(R.id.edtpoint);
        milnbzrbacklayout = findViewById(R.id.milnbzrbacklayout);
        tvrequeststatus = findViewById(R.id.tvrequeststatus);
        tvtitleamount = findViewById(R.id.tvtitleamount);
        rl = findViewById(R.id.rl);
        milnbzrbackpagebtn = findViewById(R.id.milnbzrbackpagebtn);
        btnsubmit=findViewById(R.id.btnnext);
        tvrequestnumber = findViewById(R.id.tvrequestnumber);
        tvrequestamount = findViewById(R.id.tvrequestamount);
        tvrequestday = findViewById(R.id.tvrequestday);
        rldetails = findViewById(R.id.rldetails);
        btnupload = findViewById(R.id.btnupload);
        milnbzrtvrequestview = findViewById(R.id.milnbzrtvrequestview);
        rbphonepe = findViewById(R.id.rbphonepe);
        rbgoogle = findViewById(R.id.rbgoogle);

        progressDoalog = new ProgressDialog(PointAddActivity.this);
        progressDoalog.setCanceledOnTouchOutside(false);
        // The shared progress dialog is created and dismissed at once so it starts hidden; the two
        // API calls below show it and their callbacks dismiss it.
        pDialog = Utility.progressDialog(PointAddActivity.this);
        pDialog.dismiss();
        appApi = ApiClient.getClient();
        // User id, mobile and mail come from the private preferences file; each is null if that
        // key was never stored.
        prefs = getSharedPreferences("MilnBZarNSharePrfs", MODE_PRIVATE);
        userid=prefs.getString("userid", null);
        mobile = prefs.getString("mobile",null);
        email = prefs.getString("mail",null);

        // Focuses the amount field and asks for the soft keyboard so the user can type straight
        // away.
        edtpoint.requestFocus();
        InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        methodManager.showSoftInput(edtpoint, InputMethodManager.SHOW_IMPLICIT);

        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Hides the keyboard first, so a snackbar raised below is not covered by it.
                    hideKeyboard();
                if(edtpoint.getText().toString().isEmpty()){
                    pDialog.dismiss();
                    Snackbar snackbar = Snackbar
                            .make(milnbzrbacklayout, "Please enter your point", Snackbar.LENGTH_SHORT);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                    snackbar.show();
                }else if (Integer.parseInt(edtpoint.getText().toString()) >= min_amt&&Integer.parseInt(edtpoint.getText().toString()) <= max_amt){
                    if(paymentoption.equals("0")){
                        Snackbar snackbar = Snackbar
                                .make(milnbzrbacklayout, "Please choose payment method", Snackbar.LENGTH_SHORT);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(getResources().getColor(R.color.red_dark));
                        snackbar.show();
                    }else {
                        pay();
                    }
                }else {
                    Snackbar snackbar = Snackbar
                            .make(milnbzrbacklayout, "minimum point "+min_amt+" and Maximum point "+max_amt, Snackbar.LENGTH_SHORT);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                    snackbar.show();
                }
            }
        });
        milnbzrbackpagebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        milnbzrtvrequestview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        // Builds a borderless rounded dialog that shows the admin account holder,
                        // account number and IFSC code, as loaded by apiadminbankdetails.
                        Dialog bankDetailsDialog = new Dialog(PointAddActivity.this);
                        final LayoutInflater layoutInflater = (LayoutInflater)
                                PointAddActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = layoutInflater.inflate(R.layout.dialogbackdtails, null, false);
                        bankDetailsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialogView.setBackground(getResources().getDrawable(R.drawable.roundalert));
                        bankDetailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        bankDetailsDialog.setContentView(dialogView);
                        TextView tv = bankDetailsDialog.findViewById(R.id.tv);
                        TextView tvifscode = bankDetailsDialog.findViewById(R.id.tvifscode);
                        TextView tvaccountnumber = bankDetailsDialog.findViewById(R.id.tvaccountnumber);
                        TextView tvacholdername = bankDetailsDialog.findViewById(R.id.tvacholdername);
                        String testinfo = "Your deposit request is pending and you need to deposit money in the given bank account. Do not forget to enter Request Number as Payment Reference while processing the deposit.\nAfter depositing money, upload a screenshot of transaction.";
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(testinfo);
                        // Bolds a fixed character range of testinfo; if that text changes, the two
                        // indices must be moved to match.
                        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 89, 177, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv.setText(spannableStringBuilder);
                        tvacholdername.setText(ac_holder_name);
                        tvaccountnumber.setText(account_number);
                        tvifscode.setText(ifsc_code);
                        bankDetailsDialog.show();
            }
        });

        // The two buttons are handled as a pair by hand: each click records its code in
        // paymentoption and unchecks the other button.
        rbgoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentoption = "1";
                rbgoogle.setChecked(true);
                rbphonepe.setChecked(false);

            }
        });
        rbphonepe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentoption = "2";
                rbgoogle.setChecked(false);
                rbphonepe.setChecked(true);
            }
        });
        // Both requests run at once; whichever answers first dismisses the shared progress dialog.
        apiadminbankdetails();
        apilastfundrequestdetail();
    }

    /**
     * Builds and starts a UPI payment for the entered amount, payable to the admin UPI id loaded
     * earlier.
     */
    private void pay(){
        Random random = new Random();
        random.nextInt(1800001);
        // Multiplication binds before string concatenation: at millisecond 5 this gives 5*216000 =
        // 1080000, then the 11-digit ID is appended, e.g. "TID1080000" + "48213307562".
        transactionId = "TID" + Calendar.getInstance().get(Calendar.MILLISECOND) * 60 * 60 *60 + generateID();
        // Stays null if paymentoption is neither "1" nor "2"; the submit handler only calls pay()
        // after a choice is made.
        PaymentApp paymentApp = null;
        if(paymentoption.equals("1")){
            paymentApp = PaymentApp.GOOGLE_PAY;
        }else if(paymentoption.equals("2")){
            paymentApp = PaymentApp.PHONE_PE;
        }
        // The amount is the raw field text plus ".00", so "500" is sent as "500.00"; the
        // description is the app name followed directly by the user's mobile.
        EasyUpiPayment.Builder builder = new EasyUpiPayment.Builder(this)
                .with(paymentApp)
                .setPayeeVpa(upi_payment_id)
                .setPayeeName(getResources().getString(R.string.app_name))
                .setTransactionId(transactionId)
                .setTransactionRefId(transactionId)
                .setDescription(getResources().getString(R.string.app_name)+mobile)
                .setAmount(edtpoint.getText().toString()+".00");
        try {
            Uri upiUri = new Uri.Builder().scheme("upi").authority("pay").build();
            Intent startPay = new Intent(Intent.ACTION_VIEW);
            startPay.setData(upiUri);
            if (startPay.resolveActivity(getPackageManager()) != null) {
                easyUpiPayment = builder.build();
                easyUpiPayment.setPaymentStatusListener(this);
                easyUpiPayment.startPayment();
            } else {
                Toast.makeText(this, "No UPI app found, please install one to continue", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTransactionCompleted(TransactionDetails transactionDetails) {
        // Maps the library's status to a handler; only SUCCESS goes on to the server call, while
        // FAILURE and SUBMITTED just show a toast.
        switch (transactionDetails.getTransactionStatus()) {
            case SUCCESS: {
                onTransactionSuccess();
                break;
            }
            case FAILURE: {
                onTransactionFailed();
                break;
            }
            case SUBMITTED: {
                onTransactionSubmitted();
                break;
            }
        }
    }

    @Override
    public void onTransactionCancelled() {
        toast("Cancelled by user");
    }

    /**
     * Credits the payment on the server with the transactionId created in pay(), then toasts
     * without waiting for the server reply.
     */
    private void onTransactionSuccess() {
        apiaddmoneyviaupi(transactionId);
        toast("Success");
    }

    private void onTransactionSubmitted() {
        toast("Pending | Submitted");
    }

    private void onTransactionFailed() {
        toast("Failed");
    }

    /**
     * Returns a random 11-digit number: the first digit is 1–9 and the rest 0–9, so the value lies
     * between 10000000000 and 99999999999 and fits a long.
     */
    public long generateID() {
        Random rnd = new Random();
        char[] digits = new char[11];
        digits[0] = (char) (rnd.nextInt(9) + '1');
        for (int i = 1; i < 11; i++) {
            digits[i] = (char) (rnd.nextInt(10) + '0');
        }
        return Long.parseLong(new String(digits));
    }


    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of whichever view holds focus.
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Parses a UPI app result only when methodchoose is 1 and the request code is UPI_PAYMENT;
        // every other case is ignored.
        switch (methodchoose) {

            case 1:
                if (requestCode == UPI_PAYMENT) {
                    // Result code 11 is accepted alongside RESULT_OK; both send the "response"
                    // extra on to the parser.
                    if ((RESULT_OK == resultCode || (resultCode == 11))) {
                        if (data != null) {
                            String trxt = data.getStringExtra("response");
                            Log.e("UPI", "onActivityResult: " + trxt);
                            ArrayList<String> dataList = new ArrayList<>();
                            dataList.add(trxt);
                            upiPaymentDataOperation(dataList);
                        } else {
                            Toast.makeText(PointAddActivity.this,"bye",Toast.LENGTH_SHORT).show();
                            Log.e("UPI", "onActivityResult: " + "Return data is null");
                            ArrayList<String> dataList = new ArrayList<>();
                            // With no data, the placeholder "nothing" is parsed; it has no '=', so
                            // it ends up shown as a cancellation.
                            dataList.add("nothing");
                            upiPaymentDataOperation(dataList);
                        }
                    } else {
                        Toast.makeText(PointAddActivity.this,"hi",Toast.LENGTH_SHORT).show();
                        Log.e("UPI", "onActivityResult: " + "Return data is null");
                        ArrayList<String> dataList = new ArrayList<>();
                        dataList.add("nothing");
                        upiPaymentDataOperation(dataList);
                    }
                }
                break;
        }

    }

    /**
     * Parses a UPI response string of key=value pairs joined by '&' and shows one toast for
     * success, cancellation or failure; it reads only the first list entry.
     */
    private void upiPaymentDataOperation(ArrayList<String> data) {
        // Without a connection nothing is parsed and only the network message is shown.
        if (isConnectionAvailable(PointAddActivity.this)) {
            String str = data.get(0);
            String approvalRefNo = "";
            String paymentStatus = "";
            String cancelMessage = "";

            Log.e("UPIPAY", "upiPaymentDataOperation: " + str);
            // A null response becomes "discard", which has no '=' and so is reported as a user
            // cancellation.
            if (str == null) str = "discard";
            String response[] = str.split("&");
            if (str.equals("txnId=&responseCode=ZD&Status=FAILURE&txnRef=")) {
                Toast.makeText(PointAddActivity.this, "Payment cancelled by user.", Toast.LENGTH_SHORT).show();

            } else {
                // Example: "txnId=a1&responseCode=00&Status=SUCCESS&txnRef=R9" sets paymentStatus
                // to "success" and txnref to "r9". A pair with an empty value such as "txnRef="
                // splits to one part and sets cancelMessage.
                for (int i = 0; i < response.length; i++) {
                    String equalStr[] = response[i].split("=");
                    String statusOrTxtNo[] = response[0].split("=");
                    if (equalStr.length >= 2) {
                        String txId = statusOrTxtNo[1];
                        if (equalStr[0].toLowerCase().equals("Status".toLowerCase())) {
                            paymentStatus = equalStr[1].toLowerCase();
                        }
                        // txnRef is matched first, so the else branch assigns approvalRefNo only
                        // for an ApprovalRefNo key.
                        if (equalStr[0].toLowerCase().equals("txnRef".toLowerCase())) {
                            txnref = equalStr[1].toLowerCase();
                        } else if (equalStr[0].toLowerCase().equals("ApprovalRefNo".toLowerCase()) || equalStr[0].toLowerCase().equals("txnRef".toLowerCase())) {
                            approvalRefNo = equalStr[1];
                        }
                    } else {
                        cancelMessage = "Payment cancelled by user.";
                    }
                }
            }
            // Success wins over cancellation: a response with Status=SUCCESS and one empty field
            // still shows "Transaction successful."
            if (paymentStatus.equals("success")) {
                Toast.makeText(PointAddActivity.this, "Transaction successful.", Toast.LENGTH_SHORT).show();
                Log.e("UPI", "payment successfull: " + approvalRefNo);
            } else if ("Payment cancelled by user.".equals(cancelMessage)) {
                Toast.makeText(PointAddActivity.this, "Payment cancelled by user.", Toast.LENGTH_SHORT).show();
                Log.e("UPI", "Cancelled by user: " + approvalRefNo);
            } else {
                Toast.makeText(PointAddActivity.this, "Transaction failed.Please try again", Toast.LENGTH_SHORT).show();
                Log.e("UPI", "failed payment: " + approvalRefNo);
            }
        } else {
            Log.e("UPI", "Internet issue: ");
            Toast.makeText(PointAddActivity.this, "Internet connection is not available. Please check and try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when a ConnectivityManager exists and the active network is present,
     * connected and available; otherwise it returns false.
     */
    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected() && netInfo.isConnectedOrConnecting() && netInfo.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a UPI payment to the server: the same id goes in as both txn_id and txn_ref, and the
     * amount is re-read and trimmed from the input field at call time.
     */
    private void apiaddmoneyviaupi(String txnid)
    {
        pDialog.dismiss();
        JsonObject internalObject = new JsonObject();
        internalObject.addProperty("app_key", AppConstent.APPKeyCode);
        internalObject.addProperty("user_id", userid);
        internalObject.addProperty("amount", edtpoint.getText().toString().trim());
        internalObject.addProperty("txn_id",txnid);
        internalObject.addProperty("txn_ref",txnid);
        Call<JsonObject> call = appApi.apiaddmoneyviaupi(internalObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    try {
                        // Gson turns the response body back into JSON text so org.json can read
                        // "status" and "msg"; a missing key raises JSONException and shows the
                        // points-not-added message.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(response.body()));
                        String status = jsonObject.getString("status");
                        // On "true" the activity only dismisses the dialog; any other status shows
                        // the server's msg.
                        if (status.equals("true")) {
                            pDialog.dismiss();
                        } else {
                            pDialog.dismiss();
                            String msg = jsonObject.getString("msg");
                            Snackbar snackbar = Snackbar
                                    .make(milnbzrbacklayout, msg, Snackbar.LENGTH_SHORT);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                            snackbar.show();
                        }
                    } catch (JSONException e) {
                        pDialog.dismiss();
                        e.printStackTrace();
                        Snackbar snackbar = Snackbar
                                .make(milnbzrbacklayout, R.string.pointsNotAdded, Snackbar.LENGTH_SHORT);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                        snackbar.show();
                    }
                } else if (response.code() == 500) {
                    pDialog.dismiss();
                    Snackbar snackbar = Snackbar
                            .make(milnbzrbacklayout, R.string.internalserver, Snackbar.LENGTH_SHORT);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                    snackbar.show();
                } else {
                    pDialog.dismiss();
                    Snackbar snackbar = Snackbar
                            .make(milnbzrbacklayout, R.string.error404, Snackbar.LENGTH_SHORT);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                    snackbar.show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Snackbar snackbar = Snackbar
                        .make(milnbzrbacklayout, R.string.serverError, Snackbar.LENGTH_SHORT);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                snackbar.show();
                pDialog.dismiss();
            }
        });
    }

    /**
     * Fetches the admin payout details used by pay() and the bank dialog.
     */
    private void apiadminbankdetails() {
        // SHOW DIALOG
        pDialog.show();
        JsonObject internalObject = new JsonObject();
        internalObject.addProperty("app_key", AppConstent.APPKeyCode);
        Call<JsonObject> call = appApi.apiadminbankdetails(internalObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(response.body()));
                        String status = jsonObject.getString("status");
                        Log.e("paymentstatus","onResponse: "+response.body());
                        if (status.equals("true")) {
                            pDialog.dismiss();
                            JSONArray jsonArray = jsonObject.getJSONArray("bank_details");
                            // If several entries come back, each one overwrites the fields, so the
                            // last entry wins.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jb = jsonArray.getJSONObject(i);
                                ac_holder_name = jb.getString("ac_holder_name");
                                account_number = jb.getString("account_number");
                                ifsc_code = jb.getString("ifsc_code");
                                upi_payment_id = jb.getString("upi_payment_id");
                            }
                        } else {
                            pDialog.dismiss();
                            String msg = jsonObject.getString("msg");
                            Snackbar snackbar = Snackbar
                                    .make(milnbzrbacklayout, msg, Snackbar.LENGTH_SHORT);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                            snackbar.show();
                        }
                    } catch (JSONException e) {
                        pDialog.dismiss();
                        e.printStackTrace();
                    }
                } else if (response.code() == 500) {
                    pDialog.dismiss();
                    Snackbar snackbar = Snackbar
                            .make(milnbzrbacklayout, R.string.internalserver, Snackbar.LENGTH_SHORT);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                    snackbar.show();
                } else {
                    pDialog.dismiss();
                    Snackbar snackbar = Snackbar
                            .make(milnbzrbacklayout, R.string.error404, Snackbar.LENGTH_SHORT);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                    snackbar.show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Snackbar snackbar = Snackbar
                        .make(milnbzrbacklayout, R.string.serverError, Snackbar.LENGTH_SHORT);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                snackbar.show();
                pDialog.dismiss();
            }
        });
    }

    /**
     * Loads the point limits and the user's last fund request, and reveals the request panel.
     */
    private void apilastfundrequestdetail() {
        // SHOW DIALOG
        pDialog.show();
        JsonObject internalObject = new JsonObject();
        internalObject.addProperty("app_key", AppConstent.APPKeyCode);
        internalObject.addProperty("user_id", userid);
        Call<JsonObject> call = appApi.apilastfundrequestdetail(internalObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(response.body()));
                        String status = jsonObject.getString("status");
                        Log.e("paymentstatus","onResponse: "+response.body());
                        // The limits are parsed before status is checked, so they are set even
                        // when status is not "true"; a missing or non-numeric value skips the rest
                        // of the handler.
                        min_amt = Integer.parseInt(jsonObject.getString("min_amt"));
                        max_amt = Integer.parseInt(jsonObject.getString("max_amt"));
                        if (status.equals("true")) {
                            pDialog.dismiss();
                            JSONArray jsonArray = jsonObject.getJSONArray("last_req_detail");
                            // The details panel and upload button appear as soon as status is
                            // "true", even if the array is empty.
                            rldetails.setVisibility(View.VISIBLE);
                            btnupload.setVisibility(View.VISIBLE);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jb = jsonArray.getJSONObject(i);
                                fund_request_id = jb.getString("fund_request_id");
                                request_amount = jb.getString("request_amount");
                                request_number = jb.getString("request_number");
                                request_status = jb.getString("request_status");
                                insert_date = jb.getString("insert_date");

                                tvrequestnumber.setText(request_number);
                                tvrequestamount.setText(request_amount+" Points");
                                tvrequestday.setText(insert_date);
                                // Only a pending request ("0") reveals the amount entry area and
                                // the submit button; rejected and approved requests just label the
                                // status.
                                if(request_status.equals("0")){
                                    tvrequeststatus.setText("Pending");
                                    rl.setVisibility(View.VISIBLE);
                                    tvtitleamount.setVisibility(View.VISIBLE);
                                    btnsubmit.setVisibility(View.VISIBLE);
                                }else if(request_status.equals("1")){
                                    tvrequeststatus.setText("Rejected");
                                }else {
                                    tvrequeststatus.setText("Approved");

                                }
                            }
                        } else {
                            pDialog.dismiss();
                            String msg = jsonObject.getString("msg");
                            Snackbar snackbar = Snackbar
                                    .make(milnbzrbacklayout, msg, Snackbar.LENGTH_SHORT);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                            snackbar.show();
                        }
                    } catch (JSONException e) {
                        pDialog.dismiss();
                        e.printStackTrace();
                    }
                } else if (response.code() == 500) {
                    pDialog.dismiss();
                    Snackbar snackbar = Snackbar
                            .make(milnbzrbacklayout, R.string.internalserver, Snackbar.LENGTH_SHORT);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                    snackbar.show();
                } else {
                    pDialog.dismiss();
                    Snackbar snackbar = Snackbar
                            .make(milnbzrbacklayout, R.string.error404, Snackbar.LENGTH_SHORT);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                    snackbar.show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Snackbar snackbar = Snackbar
                        .make(milnbzrbacklayout, R.string.serverError, Snackbar.LENGTH_SHORT);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(getResources().getColor(R.color.black_dark));
                snackbar.show();
                pDialog.dismiss();
            }
        });
    }

    /**
     * Upload progress callback: moves the horizontal dialog bar to the given percentage, 0–100.
     */
    @Override
    public void onProgressUpdate(int percentage) {
        progressDoalog.setProgress(percentage);
    }

    @Override
    public void onError() {

    }

    /**
     * Pins the bar at 100 before closing the dialog.
     */
    @Override
    public void onFinish() {
        progressDoalog.setProgress(100);
        progressDoalog.dismiss();
    }

    @Override
    public void uploadStart() {
        progressDoalog.setMessage("Uploading....");
        progressDoalog.setProgress(0);
        progressDoalog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDoalog.show();
        Toast.makeText(this, "Upload started", Toast.LENGTH_SHORT).show();

    }
}
