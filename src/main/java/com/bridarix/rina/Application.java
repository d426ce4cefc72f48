/*
 * Application entry point. After the base setup runs, it configures the MoEngage builder with
 * notification icons, accent colour and sound, then hands it to the Flutter bridge setup.
 */
package com.bridarix.rina;

import base.BaseApplication;

import com.moengage.core.MoEngage;

import config.NotificationConfig;

import app.moengage.MoEFlutterSetup;

public class Application extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate runs first so the base initialisation is done before the builder is made.
        // The same drawable id is passed for both icon arguments, along with three true flags.
        MoEngage.Builder builder = new MoEngage.Builder(this, "YOUR_MOENGAGE_APP_ID")
                .configureNotificationMetaData(
                        new NotificationConfig(R.drawable.rina_noti_icon, R.drawable.rina_noti_icon,
                                R.color.colorAccent, "sound",
                                true, true, true)
                );
        MoEFlutterSetup.initialize(getApplicationContext(), builder);
    }
}
