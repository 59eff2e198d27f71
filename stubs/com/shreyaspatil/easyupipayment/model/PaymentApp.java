/* Part of the EasyUpiPayment stand-in (see EasyUpiPayment.java): each payment app's Android package. */
package com.shreyaspatil.easyupipayment.model;

public enum PaymentApp {
    GOOGLE_PAY("com.google.android.apps.nbu.paisa.user"),
    PHONE_PE("com.phonepe.app");

    private final String packageName;

    PaymentApp(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
