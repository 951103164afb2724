/*
 * Stand-in for Flutter's FlutterEngine: the Dart VM is a host that can't run here. The engine holds
 * the messenger through which the start and tests play the Dart side, and the platform views.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}
