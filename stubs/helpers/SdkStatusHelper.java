// Stand-in for the marketing SDK's status helper: hands out the repository that says whether in-app is enabled.
package helpers;

import android.content.Context;

import com.moengage.core.SdkConfig;

public class SdkStatusHelper {

    public static final SdkStatusHelper instance = new SdkStatusHelper();

    public final Repository repository = new Repository();

    public Repository getRepository(Context context, SdkConfig config) {
        return repository;
    }

    public static class Repository {

        public boolean inAppEnabled = true;

        public boolean isInAppEnabled() {
            return inAppEnabled;
        }
    }
}
