// Stand-in for the Flutter engine's TextureRegistry: no members are used.
package io.flutter.view;

public interface TextureRegistry {
}
