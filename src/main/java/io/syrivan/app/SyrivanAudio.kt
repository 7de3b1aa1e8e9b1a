package io.syrivan.app

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

// Voice messages: MediaRecorder capture and MediaPlayer playback. The caller
// of play() is told through onDone when a note finishes.
object SyrivanAudio {
  private var recorder: MediaRecorder? = null
  private var recFile: File? = null
  private var recStarted = 0L

  fun startRecording(ctx: Context) {
    // Releases any earlier recorder and deletes its partial file, so only one MediaRecorder holds
    // the microphone.
    cancelRecording()
    stopPlayback() // a take and a note never play at once
    val out = File(ctx.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
    // The Context constructor exists from API 31; older releases only have the deprecated
    // no-argument one.
    val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
    mr.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
    mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    mr.setAudioChannels(1)
    mr.setAudioSamplingRate(44100)
    mr.setAudioEncodingBitRate(64_000)
    mr.setOutputFile(out.absolutePath)
    try { mr.prepare(); mr.start() } catch (e: Exception) { mr.release(); throw e }
    recorder = mr
    recFile = out
    recStarted = SystemClock.elapsedRealtime()
  }

  // Peak amplitude as a 0..1 level.
  fun level(): Double = recorder?.maxAmplitude?.let { (it / 32767.0).coerceIn(0.0, 1.0) } ?: 0.0

  // Stop and return (path, durationMs) — null when the take was unusable.
  fun stopRecording(): Pair<String, Long>? {
    val mr = recorder ?: return null
    val f = recFile
    // Wall time between start and stop, e.g. started at 10000 and stopped at 13500 gives 3500 ms.
    val dur = SystemClock.elapsedRealtime() - recStarted
    // Cleared before stop() so that a throwing stop still leaves no recorder behind for
    // cancelRecording to stop again.
    recorder = null
    recFile = null
    return try {
      mr.stop()
      mr.release()
      // A zero-length file means nothing was captured.
      if (f != null && f.length() > 0) f.absolutePath to dur else null
    } catch (e: RuntimeException) { // stop() failed; drop the take
      mr.release()
      f?.delete()
      null
    }
  }

  fun cancelRecording() {
    val mr = recorder ?: return
    try { mr.stop() } catch (_: RuntimeException) {}
    mr.release()
    recFile?.delete()
    recorder = null
    recFile = null
  }

  private var player: MediaPlayer? = null
  private var playing: String? = null

  fun play(path: String, onDone: () -> Unit) {
    stopPlayback()
    player = MediaPlayer().apply {
      try {
        setDataSource(path)
        // Released before onDone runs, so state() inside the callback already reports path null.
        setOnCompletionListener { stopPlayback(); onDone() }
        prepare()
        start()
      } catch (e: Exception) { release(); throw e }
    }
    playing = path
  }

  fun pause() { player?.takeIf { it.isPlaying }?.pause() }
  fun resume() { player?.takeIf { !it.isPlaying }?.start() }
  fun seek(ms: Int) { player?.seekTo(ms) }

  fun stopPlayback() {
    // stop() throws IllegalStateException if the player is not in a stoppable state; release runs
    // either way.
    player?.let { try { it.stop() } catch (_: IllegalStateException) {}; it.release() }
    player = null
    playing = null
  }

  // {path, position, duration, playing} — path is null when stopped.
  fun state(): Map<String, Any?> {
    val p = player ?: return mapOf("path" to null)
    return mapOf(
      "path" to playing,
      "position" to p.currentPosition,
      "duration" to p.duration,
      "playing" to p.isPlaying,
    )
  }
}
