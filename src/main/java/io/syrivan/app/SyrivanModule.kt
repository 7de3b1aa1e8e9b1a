/*
 * Bridges React Native JavaScript calls to Android services: the phone service and notification
 * helpers, window flags for a call screen, system settings screens, the SyrivanAudio voice object,
 * the clipboard, a one-shot location lookup and a proof-of-work solver. Each module instance
 * stores itself in the companion's instance field, and deliver() checks that field and listening
 * to choose between emitting a SyrivanAction event at once and holding the event in pending.
 * addListener later flushes the held event, so a notification tap that happens before JS
 * subscribes still reaches JS. Results go back to JS through Promises or device events.
 */
package io.syrivan.app

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

// JS bridge: service lifecycle, battery/notification status, notifications,
// and voice recording/playback for the app.
class SyrivanModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  @Volatile var listening = false

  override fun getName(): String = "Syrivan"

  /**
   * The static deliver() reaches the live bridge context through this field; a later module
   * replaces an earlier one.
   */
  init { instance = this }

  // JS has subscribed; flush an action that arrived before it did.
  @ReactMethod
  fun addListener(name: String) {
    listening = true
    // Clearing pending before emitting means a second addListener call does not send the same
    // action again.
    pending?.let {
      pending = null
      ctx.emitDeviceEvent("SyrivanAction", it)
    }
  }

  /**
   * Accepts the JS emitter's unsubscribe call without touching listening, so events keep being
   * emitted afterwards.
   */
  @ReactMethod fun removeListeners(count: Double) {}

  @ReactMethod
  fun startPhoneService(text: String) {
    SyrivanPhoneService.start(ctx, text)
  }

  @ReactMethod
  fun updatePhoneService(text: String) {
    SyrivanPhoneService.update(ctx, text)
  }

  @ReactMethod
  fun stopPhoneService() {
    SyrivanPhoneService.stop(ctx)
  }

  @ReactMethod
  fun showIncomingCall(callId: String, name: String, number: String) {
    Notifications.showIncomingCall(ctx, callId, name, number)
  }

  @ReactMethod
  fun cancelIncomingCall(callId: String) {
    Notifications.cancelIncomingCall(ctx, callId)
  }

  // Show over the lock screen and wake the display while a call is on screen.
  @ReactMethod
  fun setCallScreen(on: Boolean) {
    val activity = ctx.currentActivity ?: return
    activity.runOnUiThread {
      // The version check runs inside the UI-thread block, so below API 27 the call changes
      // nothing.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return@runOnUiThread
      activity.setShowWhenLocked(on)
      activity.setTurnScreenOn(on)
      if (on) {
        val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // With a null callback, the result of the keyguard dismissal is not reported.
        km.requestDismissKeyguard(activity, null)
      }
    }
  }

  @ReactMethod
  fun showChat(conversationId: Double, title: String, body: String) {
    // toInt drops any fraction of the JS number, e.g. 7.0 becomes notification id 7.
    Notifications.showChat(ctx, conversationId.toInt(), title, body)
  }

  @ReactMethod fun cancelChat(conversationId: Double) {
    Notifications.cancelChat(ctx, conversationId.toInt())
  }

  // {batteryUnrestricted, fullScreen, notifications, serviceRunning}. The
  // full-screen intent permission is only checked from API 34 on.
  @ReactMethod
  fun status(p: Promise) {
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val m = Arguments.createMap().apply {
      putBoolean("batteryUnrestricted", pm.isIgnoringBatteryOptimizations(ctx.packageName))
      putBoolean("fullScreen", Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent())
      putBoolean("notifications", nm.areNotificationsEnabled())
      putBoolean("serviceRunning", SyrivanPhoneService.running)
    }
    p.resolve(m)
  }

  // Asks the user to exempt this app from battery optimizations.
  @ReactMethod
  fun openBatterySettings() {
    val i = Intent(
      Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
      Uri.parse("package:${ctx.packageName}"),
    )
    // ctx is an application context rather than an Activity, so starting an activity from it needs
    // FLAG_ACTIVITY_NEW_TASK.
    ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  @ReactMethod
  fun openFullScreenSettings() {
    // This settings action exists only from API 34; earlier releases return without opening
    // anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    val i = Intent(
      Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
      Uri.parse("package:${ctx.packageName}"),
    )
    ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  // Manufacturer and model as one trimmed string.
  @ReactMethod
  fun deviceName(p: Promise) {
    // trim removes only outer spaces, so an empty model leaves just the manufacturer.
    p.resolve("${Build.MANUFACTURER} ${Build.MODEL}".trim())
  }

  // -- Voice --

  @ReactMethod
  fun startRecording(p: Promise) {
    try {
      // SyrivanAudio releases the recorder before rethrowing, so a failed prepare or start only
      // rejects here with code record.
      SyrivanAudio.startRecording(ctx)
      p.resolve(null)
    } catch (e: Exception) {
      p.reject("record", e.message ?: "Could not start recording", e)
    }
  }

  // {path, durationMs}, or null when there was nothing to keep.
  @ReactMethod
  fun stopRecording(p: Promise) {
    // A null result means one of three things: nothing was recording, the file was empty, or
    // stop() failed.
    val r = SyrivanAudio.stopRecording()
    if (r == null) p.resolve(null)
    else p.resolve(Arguments.createMap().apply {
      putString("path", r.first)
      // The bridge map has no long type, so the millisecond duration is sent as a double.
      putDouble("durationMs", r.second.toDouble())
    })
  }

  @ReactMethod
  fun cancelRecording() {
    SyrivanAudio.cancelRecording()
  }

  @ReactMethod
  fun recordingLevel(p: Promise) {
    p.resolve(SyrivanAudio.level())
  }

  // Emits SyrivanAudioDone ({path}) when the note finishes on its own.
  @ReactMethod
  fun playAudio(path: String, p: Promise) {
    try {
      // This lambda runs only on natural completion, after SyrivanAudio has already released the
      // player; stopAudio or a new play never triggers it.
      SyrivanAudio.play(path) {
        ctx.emitDeviceEvent("SyrivanAudioDone", Arguments.createMap().apply {
          putString("path", path)
        })
      }
      p.resolve(null)
    } catch (e: Exception) {
      p.reject("play", e.message ?: "Could not play", e)
    }
  }

  @ReactMethod
  fun pauseAudio() {
    SyrivanAudio.pause()
  }

  @ReactMethod
  fun resumeAudio() {
    SyrivanAudio.resume()
  }

  @ReactMethod
  fun seekAudio(ms: Double) {
    // Fractions are dropped, e.g. 1500.7 seeks to 1500 ms.
    SyrivanAudio.seek(ms.toInt())
  }

  @ReactMethod
  fun stopAudio() {
    SyrivanAudio.stopPlayback()
  }

  // {path, position, duration, playing} of the current player.
  @ReactMethod
  fun audioState(p: Promise) {
    // When nothing is playing, the map holds only path, so position and duration are left out and
    // playing falls back to false.
    val s = SyrivanAudio.state()
    p.resolve(Arguments.createMap().apply {
      putString("path", s["path"] as String?)
      (s["position"] as Int?)?.let { putDouble("position", it.toDouble()) }
      (s["duration"] as Int?)?.let { putDouble("duration", it.toDouble()) }
      putBoolean("playing", s["playing"] as Boolean? ?: false)
    })
  }

  @ReactMethod
  fun copyText(text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Syrivan", text))
  }

  // One-shot location fix from the enabled providers; resolves with the
  // first fix that arrives.
  @ReactMethod
  @Suppress("MissingPermission")
  fun currentLocation(p: Promise) {
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
      .filter { try { lm.isProviderEnabled(it) } catch (_: Exception) { false } }
    // Rejects at once when neither GPS nor network is on, or when checking a provider threw.
    if (providers.isEmpty()) {
      p.reject("location", "Location is turned off on this phone")
      return
    }
    val done = AtomicBoolean(false)
    val mainHandler = Handler(Looper.getMainLooper())
    fun finish(loc: Location?) {
      // compareAndSet lets only the first caller settle the promise; later fixes and the timeout
      // return here.
      if (!done.compareAndSet(false, true)) return
      if (loc == null) {
        p.reject("location", "Could not get your location")
        return
      }
      p.resolve(Arguments.createMap().apply {
        putDouble("latitude", loc.latitude)
        putDouble("longitude", loc.longitude)
        putDouble("accuracy", loc.accuracy.toDouble())
      })
    }
    // Before API 30 one listener serves every provider; the first fix or the timeout removes it, so
    // no provider keeps running.
    val single = object : LocationListener {
      // Removing this listener also stops the other provider that was registered with it.
      override fun onLocationChanged(loc: Location) { lm.removeUpdates(this); finish(loc) }
    }
    try {
      for (provider in providers) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // A null result from one provider is ignored, which leaves the other provider or the
          // timeout to settle the promise.
          lm.getCurrentLocation(provider, null, ctx.mainExecutor) { loc -> loc?.let { finish(it) } }
        } else {
          lm.requestSingleUpdate(provider, single, Looper.getMainLooper())
        }
      }
      // After 15 s, fall back to the most recent fix any provider already has.
      mainHandler.postDelayed({
        // The newest cached fix wins, e.g. a fix with time 5000 beats one with 3000; with no
        // cached fix, fallback is null and finish rejects.
        val fallback = providers.mapNotNull {
          try { lm.getLastKnownLocation(it) } catch (_: SecurityException) { null }
        }.maxByOrNull { it.time }
        // On API 30 and later, single was never registered, so this removes nothing.
        lm.removeUpdates(single)
        // If a fix already arrived, done is set and this does nothing; the delayed task itself is
        // never cancelled.
        finish(fallback)
      }, 15_000)
    } catch (e: SecurityException) {
      // A SecurityException means location permission is missing, so the user is asked to allow
      // it.
      p.reject("location", "Allow location for Syrivan to share where you are")
    }
  }

  // Proof of work: the smallest n in 0..max such that SHA-256(salt || n as
  // decimal ASCII) hex-encodes to the challenge. Runs on a background thread;
  // resolves -1 if no such n exists.
  @ReactMethod
  fun solvePow(salt: String, challenge: String, max: Double, p: Promise) {
    // Each call starts its own thread, which keeps the hash loop off the bridge thread.
    Thread {
      try {
        val md = MessageDigest.getInstance("SHA-256")
        val saltBytes = salt.toByteArray()
        val want = challenge.lowercase()
        val hexChars = "0123456789abcdef".toCharArray()
        // SHA-256 yields 32 bytes, two hex digits each, so one 64-char buffer is reused for every
        // candidate.
        val out = CharArray(64)
        var n = 0
        // toInt truncates, e.g. 1000.9 gives 1000, and n then runs from 0 through 1000 inclusive.
        val limit = max.toInt()
        if (limit < 0) { p.resolve(-1.0); return@Thread }
        while (true) {
          md.reset()
          md.update(saltBytes)
          md.update(n.toString().toByteArray(Charsets.US_ASCII))
          val digest = md.digest()
          for (i in digest.indices) {
            val v = digest[i].toInt() and 0xff
            // The high nibble comes first, e.g. byte 0xA7 gives "a7".
            out[i * 2] = hexChars[v ushr 4]; out[i * 2 + 1] = hexChars[v and 0x0f]
          }
          // want was lowercased, so a challenge given in uppercase hex still matches.
          if (String(out) == want) { p.resolve(n.toDouble()); return@Thread }
          // The check comes after the comparison, so limit itself is tried before the call gives
          // up.
          if (n == limit) { p.resolve(-1.0); return@Thread }
          n++
        }
      } catch (e: Exception) {
        // Failures such as SHA-256 being unavailable reject with code pow.
        p.reject("pow", e)
      }
    }.start()
  }

  companion object {
    @Volatile private var instance: SyrivanModule? = null
    // The latest action raised before JS attaches its listener is held here.
    @Volatile private var pending: WritableMap? = null

    fun deliver(action: String, callId: String?, conversationId: String?) {
      val m = Arguments.createMap().apply {
        putString("action", action)
        if (callId != null) putString("callId", callId)
        if (conversationId != null) putString("conversationId", conversationId)
      }
      val inst = instance
      // An event is emitted only when a module exists, its React instance is active and JS has
      // subscribed; otherwise it overwrites pending, so only the newest action waits.
      if (inst != null && inst.ctx.hasActiveReactInstance() && inst.listening) {
        inst.ctx.emitDeviceEvent("SyrivanAction", m)
      } else {
        pending = m
      }
    }

    // Reads a tap extra off the activity intent and delivers it once.
    fun handleIntent(intent: Intent?) {
      if (intent == null) return
      val action = intent.getStringExtra("syrivan_action")
      val conv = intent.getStringExtra("conversationId")
      // An explicit syrivan_action takes priority; a conversationId alone is delivered as a chat
      // tap.
      if (action != null) {
        deliver(action, intent.getStringExtra("syrivan_call"), conv)
      } else if (conv != null) {
        deliver("chat", null, conv)
      } else return
      // Removing the extras means the same intent handled again, e.g. when the activity is
      // recreated, delivers nothing.
      intent.removeExtra("syrivan_action")
      intent.removeExtra("conversationId")
    }
  }
}
