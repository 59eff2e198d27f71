/*
 * Stand-in for the EasyUpiPayment library, which no registry here serves: only the members that
 * PointAddActivity calls. startPayment hands a upi://pay link to the chosen UPI app for a result
 * and reads the app's answer back to the listener. The UPI app itself is not part of it.
 */
package com.shreyaspatil.easyupipayment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.shreyaspatil.easyupipayment.listener.PaymentStatusListener;
import com.shreyaspatil.easyupipayment.model.PaymentApp;
import com.shreyaspatil.easyupipayment.model.TransactionDetails;

public class EasyUpiPayment {
    private final ComponentActivity activity;
    private final PaymentApp paymentApp;
    private final Uri uri;
    private PaymentStatusListener listener;
    private ActivityResultLauncher<Intent> launcher;

    private EasyUpiPayment(Builder builder) {
        activity = (ComponentActivity) builder.activity;
        paymentApp = builder.paymentApp;
        uri = Uri.parse("upi://pay").buildUpon()
                .appendQueryParameter("pa", builder.payeeVpa)
                .appendQueryParameter("pn", builder.payeeName)
                .appendQueryParameter("tid", builder.transactionId)
                .appendQueryParameter("tr", builder.transactionRefId)
                .appendQueryParameter("tn", builder.description)
                .appendQueryParameter("am", builder.amount)
                .appendQueryParameter("cu", "INR")
                .build();
    }

    public void setPaymentStatusListener(PaymentStatusListener listener) {
        this.listener = listener;
    }

    public void startPayment() {
        launcher = activity.getActivityResultRegistry().register("EasyUpiPayment",
                new ActivityResultContracts.StartActivityForResult(), this::onResult);
        launcher.launch(new Intent(Intent.ACTION_VIEW, uri).setPackage(paymentApp.getPackageName()));
    }

    private void onResult(ActivityResult result) {
        launcher.unregister();
        String response = result.getData() == null ? null : result.getData().getStringExtra("response");
        if (response == null) {
            listener.onTransactionCancelled();
        } else {
            listener.onTransactionCompleted(new TransactionDetails(response));
        }
    }

    public static class Builder {
        private final Activity activity;
        private PaymentApp paymentApp;
        private String payeeVpa, payeeName, transactionId, transactionRefId, description, amount;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder with(PaymentApp paymentApp) {
            this.paymentApp = paymentApp;
            return this;
        }

        public Builder setPayeeVpa(String payeeVpa) {
            this.payeeVpa = payeeVpa;
            return this;
        }

        public Builder setPayeeName(String payeeName) {
            this.payeeName = payeeName;
            return this;
        }

        public Builder setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder setTransactionRefId(String transactionRefId) {
            this.transactionRefId = transactionRefId;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setAmount(String amount) {
            this.amount = amount;
            return this;
        }

        /**
         * This build() checks none of the fields and always returns a payment, unlike the library,
         * whose build() validates what it was given and throws on an invalid value.
         */
        public EasyUpiPayment build() {
            return new EasyUpiPayment(this);
        }
    }
}
