// Stand-in for the Flutter engine's PluginRegistry.ActivityResultListener: gets the activity results.
package channel;

import android.content.Intent;

public interface ActivityResultHandler {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
