/*
 * Stand-in for Flutter's FlutterFragmentActivity: the Flutter UI is a host that can't run here. A
 * plain FrameLayout takes the Flutter view's place (platform views go into it), and the engine is
 * configured once the activity is created, as Flutter's fragment does.
 */
package io.flutter.embedding.android

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val flutterView = FrameLayout(this)
        setContentView(flutterView)
        flutterEngine = FlutterEngine()
        flutterEngine.platformViewsController.attachToView(flutterView)
        // ON_CREATE is dispatched after the subclass's onCreate has returned.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_CREATE) configureFlutterEngine(flutterEngine)
        })
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
