// Stand-in for React Native's bridge (com.facebook.react.bridge): just the members that the app
// calls. React Native itself can't run on the JVM, its bridge needs Android-only native libraries.
package com.facebook.react.bridge

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
  fun reject(code: String, throwable: Throwable?)
}

// A map for JS, its values readable by its caller as a Map.
class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }
  fun putDouble(key: String, value: Double) { put(key, value) }
  fun putBoolean(key: String, value: Boolean) { put(key, value) }
}

object Arguments {
  @JvmStatic fun createMap() = WritableMap()
}

interface NativeModule {
  fun getName(): String
}

/**
 * The context argument is dropped here. React Native's base class keeps it and offers it through
 * getReactApplicationContext, while this one keeps nothing and gives subclasses only what
 * NativeModule declares.
 */
abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule

// The app's context for its modules. It tracks the resumed activity as React Native does, and
// keeps the events sent to JS, in order, for its caller to read.
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    private set
  val events = mutableListOf<Pair<String, Any?>>()

  init {
    (base.applicationContext as Application).registerActivityLifecycleCallbacks(
      object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) { currentActivity = activity }
        override fun onActivityPaused(activity: Activity) {
          if (currentActivity === activity) currentActivity = null
        }
        override fun onActivityCreated(activity: Activity, state: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
      })
  }

  // The stand-in's JS instance lives as long as this context.
  fun hasActiveReactInstance() = true

  fun emitDeviceEvent(name: String, data: Any?) { synchronized(events) { events += name to data } }
}
