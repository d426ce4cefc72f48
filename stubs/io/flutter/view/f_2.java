// Stand-in for the Flutter engine's TextureRegistry (f_2): no members are used.
package io.flutter.view;

public interface f_2 {
}
