/*
 * Part of the EasyUpiPayment stand-in (see EasyUpiPayment.java): a UPI app's answer, key=value
 * pairs joined by '&'. A Status other than SUCCESS or SUBMITTED counts as FAILURE.
 */
package com.shreyaspatil.easyupipayment.model;

public class TransactionDetails {
    private TransactionStatus transactionStatus = TransactionStatus.FAILURE;

    public TransactionDetails(String response) {
        for (String pair : response.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equalsIgnoreCase("Status")) {
                for (TransactionStatus status : TransactionStatus.values()) {
                    if (status.name().equalsIgnoreCase(keyValue[1])) transactionStatus = status;
                }
            }
        }
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }
}
