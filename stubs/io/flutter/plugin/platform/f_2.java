// Stand-in for the Flutter engine's PlatformViewRegistry (f_2): no members are used.
package io.flutter.plugin.platform;

public interface f_2 {
}
