// Stand-in for the marketing SDK's shared core holder: one instance, holding the core instance.
package com.moengage.core;

import sdk.CoreInstance;

public class CoreInstanceHolder {

    private static final CoreInstanceHolder instance = new CoreInstanceHolder();

    public CoreInstance coreInstance;

    public static CoreInstanceHolder getInstance() {
        return instance;
    }
}
