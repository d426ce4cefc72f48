/*
 * Contract for a plugin that is attached to and detached from a Flutter engine. On each event it
 * receives a FlutterPluginBinding: the Android context, engine, channel messenger, texture and
 * platform-view registries and a name resolver, all fixed when the binding is constructed. The
 * plugin reads these through getters rather than holding them itself.
 */
package app.plugin;

import android.content.Context;

import channel.Messenger;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {

  /**
   * Turns one string into another; the binding carries one so plugins can look names up through
   * it.
   */
  interface Resolver {
    String resolve(String type);
  }

  /**
   * The host builds this, not the plugin. No argument is checked, so a getter returns exactly what
   * the host passed, null included.
   */
  class FlutterPluginBinding {
    private final Context context;
    private final FlutterEngine flutterEngine;
    private final Messenger messenger;
    private final TextureRegistry textureRegistry;
    private final PlatformViewRegistry platformViewRegistry;
    private final Resolver nameResolver;

    public FlutterPluginBinding(
        Context context,
        FlutterEngine flutterEngine,
        Messenger messenger,
        TextureRegistry textureRegistry,
        PlatformViewRegistry platformViewRegistry,
        Resolver nameResolver) {
      this.context = context;
      this.flutterEngine = flutterEngine;
      this.messenger = messenger;
      this.textureRegistry = textureRegistry;
      this.platformViewRegistry = platformViewRegistry;
      this.nameResolver = nameResolver;
    }

    public Context getContext() {
      return context;
    }

    /**
     * Returns the Messenger field; the getter's name differs from the field's.
     */
    public Messenger getBinaryMessenger() {
      return messenger;
    }

    public Resolver getNameResolver() {
      return nameResolver;
    }

    /**
     * Marked deprecated, so the narrower getters below are preferred over reaching into the whole
     * engine.
     */
    @Deprecated
    public FlutterEngine getFlutterEngine() {
      return flutterEngine;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
      return platformViewRegistry;
    }

    public TextureRegistry getTextureRegistry() {
      return textureRegistry;
    }
  }

  /** Handler that fires when this plugin gets attached to an engine. */
  void onAttachedToEngine(FlutterPluginBinding binding);

  /** Handler that fires when this plugin gets detached from an engine. */
  void onDetachedFromEngine(FlutterPluginBinding binding);

}
