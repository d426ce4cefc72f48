// Stand-in for the checkout SDK's Connect: holds the provider mode enum.
package com.oppwa.mobile.connect.provider;

public class Connect {

    public enum ProviderMode {
        LIVE,
        TEST
    }
}
