// Stand-in for Flutter's engine: no Dart VM; it holds the messenger that the Dart side talks
// through and the plugins attached to it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    /** Detaches every plugin, as the host does when its activity is destroyed. */
    fun destroy() = plugins.removeAll()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val attached = ArrayList<FlutterPlugin>()

        /**
         * This stub adds a plugin even when one of the same class is already attached, unlike
         * Flutter's registry, which skips it with a warning.
         */
        fun add(plugin: FlutterPlugin) {
            attached += plugin
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() {
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }
}
