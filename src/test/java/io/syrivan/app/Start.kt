/*
 * Launches MainActivity, then prints what status and deviceName resolve to, awaiting each.
 */
package io.syrivan.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The start example (README): React Native's part alone, then two calls as the JS app makes them.
@RunWith(RobolectricTestRunner::class)
class Start : Js() {
  @Test fun start() {
    // setup runs through resume, so the context's currentActivity is this activity.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    println("status: " + call { status(it) }.await().value)
    println("deviceName: " + call { deviceName(it) }.await().value)
  }
}
