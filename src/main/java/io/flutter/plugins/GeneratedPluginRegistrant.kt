/*
 * Adds a single EcgAlgorithmPlugin to the engine's plugin registry, which attaches it to the
 * engine's messenger.
 */
package io.flutter.plugins

import com.ixtevio.ecgalgorithm.ecg_algorithm.EcgAlgorithmPlugin
import io.flutter.embedding.engine.FlutterEngine

/** Registers the app's Flutter plugins with the engine, as Flutter's tool generates it. */
object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(EcgAlgorithmPlugin())
    }
}
