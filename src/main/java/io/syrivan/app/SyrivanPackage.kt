/*
 * Gives React Native a list holding one new SyrivanModule built on the given context.
 */
package io.syrivan.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

// Registers the "Syrivan" module with React Native.
class SyrivanPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(SyrivanModule(context))
}
