// Stand-in for the Flutter engine's FlutterApplication: a plain Application.
package base;

import android.app.Application;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
