// Stand-in for the Flutter engine: holds the Dart executor, whose messenger carries the method channels.
package io.flutter.embedding.engine;

import channel.Messenger;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public static class DartExecutor {
        private final Messenger messenger = new Messenger();

        public Messenger getBinaryMessenger() {
            return messenger;
        }
    }
}
