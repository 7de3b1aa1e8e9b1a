/*
 * Drives SyrivanModule as JS would, through Js, on Robolectric's shadowed notification, location,
 * media, keyguard, power and clipboard services. Each test checks the system state and what the
 * module resolves or rejects. Notification taps are replayed by taking the intent a shown
 * notification's PendingIntent holds and handing it to MainActivity. Timed work runs only when
 * idle moves the main looper's clock, so results that depend on delays are read after an idle or
 * through await.
 */
package io.syrivan.app

import android.app.KeyguardManager
import android.app.Notification
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SyrivanModuleTest : Js() {
  private val nm get() = shadowOf(Notifications.nm(app))
  private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  /**
   * Runs main-looper work that falls due within ms and moves the looper's clock forward by that
   * much.
   */
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  private fun text(n: Notification?) = n!!.extras.getString(Notification.EXTRA_TEXT)
  /**
   * The intent the PendingIntent would send, that is, what a tap delivers.
   */
  private fun tap(pi: PendingIntent) = shadowOf(pi).savedIntent

  // -- the bridge methods --

  @Test fun notificationTapReachesJs() {
    // JS numbers arrive as Double: conversation 7.0 is posted under tag "chat" with id 7.
    syrivan.showChat(7.0, "Ann", "hi")
    // The chat tap launches the activity before any listener exists. Its action must be held until
    // addListener runs and must still reach JS ahead of the call tap.
    val activity = Robolectric.buildActivity(MainActivity::class.java, tap(nm.getNotification("chat", 7).contentIntent)).setup()
    syrivan.addListener("SyrivanAction")
    syrivan.showIncomingCall("c1", "Bob", "555")
    // The call tap reaches the existing activity through onNewIntent; the full-screen intent is
    // the same PendingIntent as the content intent.
    activity.newIntent(tap(nm.getNotification("call:c1", 0).fullScreenIntent))
    assertEquals(listOf(mapOf("action" to "chat", "conversationId" to "7"), mapOf("action" to "call", "callId" to "c1")),
      events("SyrivanAction"))
  }

  @Test fun phoneService() {
    syrivan.startPhoneService("On a call")
    // Robolectric only records startService, so the service is built from the recorded intent and
    // onCreate and onStartCommand are run by hand.
    val service = Robolectric.buildService(SyrivanPhoneService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    assertEquals("On a call", text(nm.getNotification(1)))
    assertEquals(true, call { status(it) }.map["serviceRunning"])
    syrivan.updatePhoneService("Muted")
    assertEquals("Muted", text(nm.getNotification(1)))
    syrivan.stopPhoneService()
    // stopService is also only recorded; destroy below is what clears the running flag and removes
    // the foreground notification.
    assertEquals(SyrivanPhoneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()
    assertNull(nm.getNotification(1))
    assertEquals(false, call { status(it) }.map["serviceRunning"])
    // With the flag cleared, update posts nothing.
    syrivan.updatePhoneService("Gone")
    assertTrue(nm.allNotifications.isEmpty())
  }

  @Test fun incomingCall() {
    syrivan.showChat(1.0, "Ann", "hi")
    syrivan.showIncomingCall("c1", "Bob", "555")
    val n = nm.getNotification("call:c1", 0)
    assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE))
    assertTrue(text(n)!!.contains("555"))
    assertEquals(Notification.CATEGORY_CALL, n.category)
    syrivan.cancelIncomingCall("c1")
    assertNull(nm.getNotification("call:c1", 0))
    // Only the chat is left, because call and chat use different tags.
    assertEquals(1, nm.allNotifications.size)
  }

  @Test fun chat() {
    syrivan.showChat(1.0, "Ann", "hi")
    syrivan.showChat(2.0, "Cy", "yo")
    assertEquals(2, nm.allNotifications.size)
    syrivan.cancelChat(1.0)
    assertEquals(listOf("yo"), nm.allNotifications.map { text(it) })
  }

  @Test fun callScreen() {
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    val activity = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    // Acts on the activity the context saw resume during setup: true sets both show-when-locked
    // and turn-screen-on, and false clears both.
    syrivan.setCallScreen(true)
    assertTrue(activity.showWhenLocked && activity.turnScreenOn)
    syrivan.setCallScreen(false)
    assertFalse(activity.showWhenLocked || activity.turnScreenOn)
  }

  @Test fun status() {
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    nm.setNotificationsEnabled(false)
    // fullScreen is compared with whatever the manager reports on this SDK rather than with a
    // fixed value.
    assertEquals(mapOf("batteryUnrestricted" to true, "fullScreen" to Notifications.nm(app).canUseFullScreenIntent(),
      "notifications" to false, "serviceRunning" to false), call { status(it) }.value)
  }

  @Test fun settingsScreens() {
    // Each pair holds a method reference and the action that the settings screen it starts must
    // carry, with the app's package as data.
    for ((open, action) in listOf(SyrivanModule::openBatterySettings to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        SyrivanModule::openFullScreenSettings to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)) {
      open(syrivan)
      val i = shadowOf(app).nextStartedActivity
      assertEquals(action, i.action)
      assertEquals("package:io.syrivan.app", i.dataString)
    }
  }

  @Test fun deviceName() {
    ShadowBuild.setManufacturer("Acme")
    ShadowBuild.setModel("X1")
    assertEquals("Acme X1", call { deviceName(it) }.value)
  }

  // Plays the device: the recorder's output file gets bytes.
  private fun record(bytes: Int): File {
    assertNull(call { startRecording(it) }.error)
    // Reads the private recorder field of the SyrivanAudio object by reflection to reach its
    // MediaRecorder.
    val recorder = SyrivanAudio::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(SyrivanAudio)
    // Robolectric's recorder writes nothing, so the output file gets the given number of zero
    // bytes; record(0) leaves it empty.
    return File(shadowOf(recorder as MediaRecorder).outputPath).apply { writeBytes(ByteArray(bytes)) }
  }

  @Test fun voiceRecording() {
    val take = record(100)
    assertTrue(call { recordingLevel(it) }.value as Double in 0.0..1.0)
    idle(3500)
    // The duration follows the looper clock: idle(3500) gives 3500.0 ms.
    assertEquals(mapOf("path" to take.path, "durationMs" to 3500.0), call { stopRecording(it) }.value)
    val cancelled = record(100)
    syrivan.cancelRecording()
    assertFalse(cancelled.exists())
  }

  @Test fun voicePlayback() {
    // A 2000 ms clip with no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/note.m4a"), MediaInfo(2000, 0))
    assertNull(call { playAudio("/note.m4a", it) }.error)
    syrivan.pauseAudio()
    assertEquals(false, call { audioState(it) }.map["playing"])
    syrivan.resumeAudio()
    syrivan.seekAudio(1500.0)
    // idle(0) runs the work that the resume and seek posted, so the state reads position 1500 of
    // 2000, playing.
    idle(0)
    assertEquals(mapOf("path" to "/note.m4a", "position" to 1500.0, "duration" to 2000.0, "playing" to true),
      call { audioState(it) }.value)
    // 600 ms passes the 500 ms left after 1500, so playback completes, one done event names the
    // path, and the state resets.
    idle(600)
    assertEquals(listOf(mapOf("path" to "/note.m4a")), events("SyrivanAudioDone"))
    assertEquals(mapOf("path" to null, "playing" to false), call { audioState(it) }.value)
  }

  @Test fun copyText() {
    syrivan.copyText("hello")
    val cm = app.getSystemService(ClipboardManager::class.java)
    assertEquals("hello", cm!!.primaryClip!!.getItemAt(0).text)
  }

  /**
   * A fix at the given latitude, with longitude 2 and accuracy 5, stamped with time for the
   * newest-fix choice below.
   */
  private fun fix(provider: String, lat: Double, time: Long) = Location(provider).apply {
    latitude = lat; longitude = 2.0; accuracy = 5f; this.time = time
  }

  @Test fun currentLocation() {
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    val p = call { currentLocation(it) }
    shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1.0, 1))
    // The update is delivered on the main looper, so the promise settles only after this idle;
    // accuracy 5f comes back as 5.0.
    idle(0)
    assertEquals(mapOf("latitude" to 1.0, "longitude" to 2.0, "accuracy" to 5.0), p.await().value)
  }

  private fun pow(salt: String, n: Int): String =
    MessageDigest.getInstance("SHA-256").digest("$salt$n".toByteArray()).joinToString("") { "%02x".format(it) }

  @Test fun solvePow() {
    // The target is uppercased and 1234 is still found, so hex case must not matter.
    assertEquals(1234.0, call { solvePow("s", pow("s", 1234).uppercase(), 5000.0, it) }.await().value)
  }

  // -- held actions, failures and bounds --

  @Test fun actionsBeforeTheListenerAreHeldOnceAndTheLatestWins() {
    // Two taps arrive before any listener; only the later one, call c2, is delivered, and only
    // once, despite two addListener calls.
    SyrivanModule.handleIntent(Intent().putExtra("conversationId", "1"))
    SyrivanModule.handleIntent(Intent().putExtra("syrivan_action", "call").putExtra("syrivan_call", "c2"))
    syrivan.addListener("SyrivanAction")
    syrivan.addListener("SyrivanAction")
    assertEquals(listOf(mapOf("action" to "call", "callId" to "c2")), events("SyrivanAction"))
  }

  @Test fun anIntentDeliversOnceAndOnlyWithATapExtra() {
    syrivan.addListener("SyrivanAction")
    SyrivanModule.handleIntent(Intent().putExtra("other", "x"))
    val tap = Intent().putExtra("conversationId", "3")
    SyrivanModule.handleIntent(tap)
    // The same Intent handled twice gives one event, and the earlier intent without a tap extra
    // gives none.
    SyrivanModule.handleIntent(tap)
    assertEquals(listOf(mapOf("action" to "chat", "conversationId" to "3")), events("SyrivanAction"))
  }

  @Test fun stopRecordingResolvesNullWithoutATake() {
    // No take at all resolves null; so does a take whose file is empty.
    assertNull(call { stopRecording(it) }.value)
    record(0)
    assertNull(call { stopRecording(it) }.value)
  }

  @Test fun playAudioRejectsWhatCannotBePlayed() {
    // Setting this data source throws, and the rejection code is "play".
    ShadowMediaPlayer.addException(DataSource.toDataSource("/bad.m4a"), IOException("unsupported"))
    assertEquals("play", call { playAudio("/bad.m4a", it) }.error)
  }

  @Test fun currentLocationRejectsWithNoProvider() {
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    // There is no await: with both providers off, the rejection is already there when call
    // returns.
    assertEquals("location", call { currentLocation(it) }.error)
  }

  @Test fun currentLocationFallsBackAfter15sToTheNewestLastFix() {
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    val none = call { currentLocation(it) }
    idle(15_000)
    assertEquals("location", none.await().error)
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1.0, 1000))
    shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 3.0, 2000))
    val cached = call { currentLocation(it) }
    // At 14999 ms nothing has settled. At 15000 ms the call resolves with the newer last fix,
    // network at time 2000 (latitude 3.0), over GPS at time 1000.
    idle(14_999)
    assertNull(cached.value)
    idle(1)
    assertEquals(3.0, cached.await().map["latitude"])
  }

  @Test fun solvePowTriesMaxItselfAndNoMore() {
    // max is inclusive, so 1234 is found only when max is at least 1234; with max -1 the result is
    // -1 even though n=0 matches.
    assertEquals(-1.0, call { solvePow("s", pow("s", 1234), 1233.0, it) }.await().value)
    assertEquals(1234.0, call { solvePow("s", pow("s", 1234), 1234.0, it) }.await().value)
    assertEquals(-1.0, call { solvePow("s", pow("s", 0), -1.0, it) }.await().value)
  }
}
