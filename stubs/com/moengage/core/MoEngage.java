// Stand-in for the marketing SDK's entry point: only its Builder, which collects the app id and notification config.
package com.moengage.core;

import android.content.Context;

import config.NotificationConfig;

public class MoEngage {

    public static class Builder {
        public final Context context;
        public final String appId;
        public NotificationConfig notificationConfig;

        public Builder(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        public Builder configureNotificationMetaData(NotificationConfig notificationConfig) {
            this.notificationConfig = notificationConfig;
            return this;
        }
    }
}
