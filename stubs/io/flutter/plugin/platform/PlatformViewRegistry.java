// Stand-in for the Flutter engine's PlatformViewRegistry: no members are used.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
}
