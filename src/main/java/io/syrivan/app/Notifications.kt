/*
 * Builds and posts the app's notifications and the PendingIntents their taps send. builder puts
 * each notification on a channel it creates on demand, and open wraps an intent for MainActivity.
 * Each show and cancel pair uses the same tag and id, so a cancel finds what its show posted. nm
 * is the shared NotificationManager lookup, which SyrivanPhoneService uses too.
 */
package io.syrivan.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

// Incoming-call and chat notifications. Each tap opens MainActivity with its own extras, which
// SyrivanModule.handleIntent hands to JS. Calls are tagged "call:<id>" and chats "chat", so they
// never replace each other.
object Notifications {
  private const val CHAT = "chat"

  // A builder on the channel named by the string chName, made here the first time it is needed.
  fun builder(ctx: Context, chName: Int, importance: Int): Notification.Builder {
    // Below Android O there are no channels, so chName and importance go unused.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Notification.Builder(ctx)
    val id = ctx.getString(chName)
    // Runs on every call; the string is both the channel's id and its visible name.
    nm(ctx).createNotificationChannel(NotificationChannel(id, id, importance))
    return Notification.Builder(ctx, id)
  }

  // Opens MainActivity; the action makes one PendingIntent per call and per conversation.
  fun open(ctx: Context, action: String, extras: Intent.() -> Unit = {}): PendingIntent {
    val i = Intent(ctx, MainActivity::class.java).setAction(action).apply(extras)
    // The request code is always 0, so PendingIntents differ only by action, because Android
    // ignores extras when it matches them. "call:c1" and "call:c2" get separate ones, while a
    // second "chat:7" reuses the first and FLAG_UPDATE_CURRENT swaps in the new extras.
    return PendingIntent.getActivity(
      ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  fun showIncomingCall(ctx: Context, callId: String, name: String, number: String) {
    val tap = open(ctx, "call:$callId") {
      putExtra("syrivan_action", "call")
      putExtra("syrivan_call", callId)
    }
    val n = builder(ctx, R.string.ch_calls, NotificationManager.IMPORTANCE_HIGH)
      .setContentTitle(name)
      .setContentText(ctx.getString(R.string.incoming_call, number))
      .setSmallIcon(R.drawable.ic_stat_syrivan)
      .setCategory(Notification.CATEGORY_CALL)
      .setPriority(@Suppress("DEPRECATION") Notification.PRIORITY_HIGH)
      .setOngoing(true)
      .setContentIntent(tap)
      .setFullScreenIntent(tap, true)
      .build()
    nm(ctx).notify("call:$callId", 0, n)
  }

  fun cancelIncomingCall(ctx: Context, callId: String) = nm(ctx).cancel("call:$callId", 0)

  fun showChat(ctx: Context, conversationId: Int, title: String, body: String) {
    val n = builder(ctx, R.string.ch_chat, NotificationManager.IMPORTANCE_DEFAULT)
      .setContentTitle(title)
      .setContentText(body)
      .setSmallIcon(R.drawable.ic_stat_syrivan)
      .setAutoCancel(true)
      .setContentIntent(open(ctx, "chat:$conversationId") {
        // Sent as text, so conversation 7 reaches JS as "7".
        putExtra("conversationId", conversationId.toString())
      })
      .build()
    // The conversation id is the notification id under one tag, so a new message replaces that
    // conversation's notification and leaves the others.
    nm(ctx).notify(CHAT, conversationId, n)
  }

  fun cancelChat(ctx: Context, conversationId: Int) = nm(ctx).cancel(CHAT, conversationId)

  fun nm(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
