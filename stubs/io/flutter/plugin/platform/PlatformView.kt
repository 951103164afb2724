/*
 * Stand-in for Flutter's platform views: Flutter is a host that can't run here. The Dart side's
 * create and dispose are calls on PlatformViewsController, whose views sit in the activity's
 * stand-in Flutter view at the size Dart asks for.
 */
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry internal constructor() {
    internal val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) = factories.putIfAbsent(viewTypeId, factory) == null
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
    private lateinit var flutterView: ViewGroup
    private val views = HashMap<Int, PlatformView>()

    fun attachToView(flutterView: ViewGroup) {
        this.flutterView = flutterView
    }

    /** Dart's part: creates view [id] of a registered [viewType], [width] by [height] pixels. */
    fun createForDart(id: Int, viewType: String, width: Int, height: Int, args: Any? = null): PlatformView {
        check(id !in views) { "Platform view $id already exists" }
        val factory = registry.factories[viewType] ?: throw IllegalStateException("Unregistered platform view type: $viewType")
        factory.createArgsCodec?.checkValue(args)
        return factory.create(flutterView.context, id, args).also {
            views[id] = it
            flutterView.addView(it.getView(), FrameLayout.LayoutParams(width, height))
        }
    }

    /** Dart's part: removes view [id] and disposes it. */
    fun disposeForDart(id: Int) {
        val view = views.remove(id) ?: return
        flutterView.removeView(view.getView())
        view.dispose()
    }
}
