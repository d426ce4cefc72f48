// Stand-in for the checkout SDK's Connect: holds the provider mode enum (b_2 = ProviderMode).
package com.oppwa.mobile.connect.provider;

public class a_2 {

    public enum b_2 {
        LIVE,
        TEST
    }
}
