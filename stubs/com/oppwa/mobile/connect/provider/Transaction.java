// Stand-in for the checkout SDK's Transaction: a completed checkout, its payment params (checkout id and payment brand) and its type.
package com.oppwa.mobile.connect.provider;

import android.os.Parcel;
import android.os.Parcelable;

import transaction.TransactionType;

/**
 * Wraps a checkout id and payment brand as payment params and parcels both strings in the same
 * order that CREATOR reads them back.
 */
public class Transaction implements Parcelable {

    private final PaymentParams params;

    public Transaction(String checkoutId, String paymentBrand) {
        this.params = new PaymentParams(checkoutId, paymentBrand);
    }

    public PaymentParams getPaymentParams() {
        return params;
    }

    /**
     * Always SYNC in this stub, whatever the checkout, whereas the SDK's Transaction reports the
     * type the payment actually had.
     */
    public TransactionType getTransactionType() {
        return TransactionType.SYNC;
    }

    /** The payment params of the transaction. */
    public static class PaymentParams {
        private final String checkoutId;
        private final String paymentBrand;

        PaymentParams(String checkoutId, String paymentBrand) {
            this.checkoutId = checkoutId;
            this.paymentBrand = paymentBrand;
        }

        public String getCheckoutId() {
            return checkoutId;
        }

        public String getPaymentBrand() {
            return paymentBrand;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(params.checkoutId);
        dest.writeString(params.paymentBrand);
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in.readString(), in.readString());
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
