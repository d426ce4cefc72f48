// Stand-in for the marketing SDK's shared core holder (a_2): one instance, its core instance in field e.
package com.moengage.core;

import sdk.CoreInstance;

public class a_2 {

    private static final a_2 instance = new a_2();

    public CoreInstance e;

    public static a_2 a() {
        return instance;
    }
}
