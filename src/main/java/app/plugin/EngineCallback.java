/*
 * Single-method callback that receives a FlutterPlugin to attach.
 */
package app.plugin;

public interface EngineCallback {
    void attach(FlutterPlugin plugin);
}
