// Stand-in for React Native's ReactPackage: the member that the app calls.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(context: ReactApplicationContext): List<NativeModule>
}
