// Stand-in for the marketing SDK's configuration: one shared instance, no members are read.
package com.moengage.core;

public class SdkConfig {

    private static final SdkConfig config = new SdkConfig();

    public static SdkConfig getConfig() {
        return config;
    }
}
