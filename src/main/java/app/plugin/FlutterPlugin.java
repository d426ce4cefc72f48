package app.plugin;

import android.content.Context;

import channel.Messenger;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.view.f_2;

/**
 * Plugin lifecycle: the binding passed to onAttachedToEngine carries what a plugin uses until
 * onDetachedFromEngine gets the binding.
 */
public interface FlutterPlugin {

  /**
   * Maps a type string to a name. Whoever builds the binding supplies the mapping.
   */
  interface Resolver {
    String resolve(String type);
  }

  /**
   * Only holds the references it is given. It neither creates nor releases the context, engine,
   * messenger or registries.
   */
  class FlutterPluginBinding {
    private final Context context;
    private final FlutterEngine flutterEngine;
    private final Messenger messenger;
    private final f_2 flutterView;
    private final io.flutter.plugin.platform.f_2 platformViewRegistry;
    private final Resolver nameResolver;

    public FlutterPluginBinding(
        Context context,
        FlutterEngine flutterEngine,
        Messenger messenger,
        f_2 flutterView,
        io.flutter.plugin.platform.f_2 platformViewRegistry,
        Resolver nameResolver) {
      this.context = context;
      this.flutterEngine = flutterEngine;
      this.messenger = messenger;
      this.flutterView = flutterView;
      this.platformViewRegistry = platformViewRegistry;
      this.nameResolver = nameResolver;
    }

    public Context getContext() {
      return context;
    }

    public Messenger getBinaryMessenger() {
      return messenger;
    }

    public Resolver getNameResolver() {
      return nameResolver;
    }

    /**
     * Deprecated. The messenger and registry getters expose the same engine parts without the
     * engine itself.
     */
    @Deprecated
    public FlutterEngine getFlutterEngine() {
      return flutterEngine;
    }

    public io.flutter.plugin.platform.f_2 getPlatformViewRegistry() {
      return platformViewRegistry;
    }

    public f_2 getFlutterView() {
      return flutterView;
    }
  }

  /** Handler that fires when this plugin gets attached to an engine. */
  void onAttachedToEngine(FlutterPluginBinding binding);

  /** Handler that fires when this plugin gets detached from an engine. */
  void onDetachedFromEngine(FlutterPluginBinding binding);

}
