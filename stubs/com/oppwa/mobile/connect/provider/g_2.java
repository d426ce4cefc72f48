// Stand-in for the checkout SDK's Transaction: a completed checkout, its payment params (j(): k() = checkout id, m() = payment brand) and its type (n()).
package com.oppwa.mobile.connect.provider;

import android.os.Parcel;
import android.os.Parcelable;

import transaction.TransactionType;

public class g_2 implements Parcelable {

    private final Params params;

    public g_2(String checkoutId, String paymentBrand) {
        this.params = new Params(checkoutId, paymentBrand);
    }

    public Params j() {
        return params;
    }

    public TransactionType n() {
        return TransactionType.SYNC;
    }

    /** The payment params of the transaction. */
    public static class Params {
        private final String checkoutId;
        private final String paymentBrand;

        Params(String checkoutId, String paymentBrand) {
            this.checkoutId = checkoutId;
            this.paymentBrand = paymentBrand;
        }

        public String k() {
            return checkoutId;
        }

        public String m() {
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

    public static final Creator<g_2> CREATOR = new Creator<g_2>() {
        @Override
        public g_2 createFromParcel(Parcel in) {
            return new g_2(in.readString(), in.readString());
        }

        @Override
        public g_2[] newArray(int size) {
            return new g_2[size];
        }
    };
}
