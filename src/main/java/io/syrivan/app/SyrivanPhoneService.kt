/*
 * Runs a foreground service whose only work is to hold one ongoing notification, id 1, on a
 * low-importance channel. start passes the text as an extra, and onStartCommand promotes the
 * service to the foreground with it. update re-posts id 1 only while the running flag is set, and
 * onCreate and onDestroy set and clear that flag.
 */
package io.syrivan.app

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

// Foreground service that keeps the app alive for calls, with an ongoing notification whose tap
// opens the app.
class SyrivanPhoneService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    running = true
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Called on each start; on O and later, startForegroundService needs this call promptly or the
    // system stops the app.
    startForeground(ID, notification(this, intent?.getStringExtra(TEXT) ?: ""))
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    running = false
    super.onDestroy()
  }

  companion object {
    private const val ID = 1
    private const val TEXT = "text"
    @Volatile var running = false
      private set

    private fun notification(ctx: Context, text: String) =
      Notifications.builder(ctx, R.string.ch_service, NotificationManager.IMPORTANCE_LOW)
        .setContentTitle(ctx.getString(R.string.app_name))
        .setContentText(text)
        .setSmallIcon(R.drawable.ic_stat_syrivan)
        .setOngoing(true)
        .setContentIntent(Notifications.open(ctx, Intent.ACTION_MAIN))
        .build()

    fun start(ctx: Context, text: String) {
      val i = Intent(ctx, SyrivanPhoneService::class.java).putExtra(TEXT, text)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
    }

    // Changes the text while the service runs; starts nothing when it doesn't.
    fun update(ctx: Context, text: String) {
      if (running) Notifications.nm(ctx).notify(ID, notification(ctx, text))
    }

    fun stop(ctx: Context) {
      ctx.stopService(Intent(ctx, SyrivanPhoneService::class.java))
    }
  }
}
