/*
 * Starts the MoEngage SDK for a Flutter integration. Both entry points log the attempt, then hand
 * the context and builder to InitializationHandler's shared instance along with Flutter
 * integration metadata. Any Exception is logged rather than rethrown to the caller.
 */
package app.moengage

import android.content.Context
import com.moengage.core.MoEngage
import logging.Logger
import model.IntegrationMeta
import setup.InitializationHandler

class MoEFlutterSetup {

    companion object {

        // Same as the three-argument overload with isFromFlutterPlugin set to true.
        @JvmStatic
        fun initialize(context: Context, builder: MoEngage.Builder) {
            try {
                Logger.info("MoEFlutter_MoEInitializer initialize() : Will try to initialize the sdk.")
                // The overload catches its own exceptions, so this outer catch mainly covers the
                // logging call above it.
                initialize(context, builder, true)
            } catch (ex: Exception) {
                Logger.error("MoEFlutter_MoEInitializer initialize() : Exception: ", ex)
            }
        }

        /**
         * The caller's flag is passed through unchanged, so false marks a start that does not come
         * from the plugin.
         */
        fun initialize(context: Context, builder: MoEngage.Builder, isFromFlutterPlugin: Boolean) {
            try {
                Logger.info("MoEFlutter_MoEInitializer initialize() : Will try to initialize the sdk.")
                InitializationHandler.instance.initialize(
                    context,
                    builder,
                    IntegrationMeta("flutter", "4.2.0"),
                    isFromFlutterPlugin
                )
            } catch (ex: Exception) {
                Logger.error("MoEFlutter_MoEInitializer initialize() : Exception: ", ex)
            }
        }
    }
}
