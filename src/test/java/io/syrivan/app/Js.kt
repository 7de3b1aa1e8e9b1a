/*
 * Each instance makes a fresh context and module. call runs one module method with a new Answer
 * and returns without waiting, so asynchronous results need await; events reads what the module
 * emitted under one name.
 */
package io.syrivan.app

import android.app.Application
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

// Plays React Native's part, as the tests and the start example need it: the context over the
// application, the "Syrivan" module that SyrivanPackage makes, and promises to wait on.
open class Js {
  val app: Application = RuntimeEnvironment.getApplication()
  val js = ReactApplicationContext(app)
  val syrivan = SyrivanPackage().createNativeModules(js).first { it.getName() == "Syrivan" } as SyrivanModule

  class Answer : Promise {
    /**
     * Counts one settle; a later resolve or reject still overwrites value or error, but the latch
     * is already open.
     */
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var error: String? = null
    override fun resolve(value: Any?) { this.value = value; settled.countDown() }
    override fun reject(code: String, message: String?) = reject(code, message, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)
    /**
     * Only the code is kept; the message and the throwable are dropped.
     */
    override fun reject(code: String, message: String?, throwable: Throwable?) {
      error = code
      settled.countDown()
    }
    fun await() = apply { assertTrue("not settled", settled.await(20, TimeUnit.SECONDS)) }
    /**
     * Fails with a cast error when the value is not a map, null included.
     */
    val map get() = value as Map<*, *>
  }

  fun call(job: SyrivanModule.(Promise) -> Unit) = Answer().also { syrivan.job(it) }

  fun events(name: String) = js.events.filter { it.first == name }.map { it.second }
}
