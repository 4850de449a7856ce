/*
 * The module's state, shared with the readers and the service, and its exported functions.
 */
package uts.sdk.modules.windousuAudioCapture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console

/**
 * Captures 16-bit mono PCM from the microphone, from audio other apps play back (through a media
 * projection), or from both summed, and hands each read to the registered frame callback.
 * startAudioCapture sets the rate, interval and frame size and opens the microphone record unless
 * the source is "system". For "system" and "mixed" it then asks for screen-capture consent, and a
 * foreground service runs the step that opens the playback record. beginReads reports success and
 * posts delayed reads on the main looper. The top-level vars are state shared with the read
 * runnables and the service, and stopAudioCapture resets all of it.
 */
public val TAG: String = "windousuAudioCapture"
public val FOREGROUND_NOTIFICATION_ID: Int = 10086
public val NOTIFICATION_CHANNEL_ID: String = "windousu_audio_capture"
public val REQUEST_CODE_MEDIA_PROJECTION: Int = 10087

public var mediaProjection: MediaProjection? = null
/**
 * Set true only by beginReads, and false first thing in stopAudioCapture.
 */
public var isRecording: Boolean = false
public var audioRecord: AudioRecord? = null
public var systemAudioRecord: AudioRecord? = null
public var dataBuffer: ShortArray? = null
public var systemDataBuffer: ShortArray? = null
/**
 * Samples per read, equal to rate × interval / 1000; for example, 16000 Hz at 100 ms gives 1600.
 */
public var frameSize: Int = 0
public var systemFrameSize: Int = 0
public var currentSampleRate: Int = 16000
public var currentInterval: Long = 100
/**
 * Only "system" and "mixed" are matched; any other value records from the microphone alone.
 */
public var currentAudioSource: String = "mic"
public var frameCallback: ((AudioFrameData) -> Unit)? = null
public var errorCallback: ((String) -> Unit)? = null
/**
 * Holds one pending frame per source; tryMixAndSend acts only when both are non-null.
 */
public var mixedMicBuffer: UTSArray<Number>? = null
public var mixedSystemBuffer: UTSArray<Number>? = null

/**
 * Both runnables post on this one handler, so removeCallbacksAndMessages(null) in stopAudioCapture
 * cancels every pending read at once.
 */
private val readHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
private val readFrameRunnable = ReadFrameRunnable()
private val readSystemFrameRunnable = ReadSystemFrameRunnable()

/** 下一次读取麦克风音频帧 */
public fun scheduleNextRead() {
    // Each post is one-shot, so a read only continues if this is called again.
    readHandler.postDelayed(readFrameRunnable, currentInterval)
}

/** 下一次读取系统音频帧 */
public fun scheduleNextSystemRead() {
    readHandler.postDelayed(readSystemFrameRunnable, currentInterval)
}

/** 混音：两路各有一帧时逐样本相加并截断到 16 位，按较短的一路发送 */
public fun tryMixAndSend() {
    val mic = mixedMicBuffer ?: return
    val system = mixedSystemBuffer ?: return
    // A frame length is the shorter of the two; with 80 microphone and 60 system samples, 60 go
    // out and the last 20 microphone samples are lost when both buffers are cleared.
    val count = Math.min(mic.size, system.size)
    val mixed = UTSArray<Number>()
    for (i in 0 until count) {
        // Sums outside 16 bits are clamped: 30000 + 5000 gives 32767, and -30000 - 5000 gives
        // -32768.
        mixed.push(Math.max(-32768, Math.min(32767, mic[i].toInt() + system[i].toInt())))
    }
    // Clearing both means each pending frame is mixed at most once.
    mixedMicBuffer = null
    mixedSystemBuffer = null
    frameCallback?.invoke(AudioFrameData(mixed, count, currentSampleRate, 1))
}

/** 开始采集 */
public fun startAudioCapture(options: AudioCaptureConfig) {
    val config = options.config
    // A null config gives 16000 Hz, 100 ms and "mic".
    currentSampleRate = config?.sampleRate?.toInt() ?: 16000
    currentInterval = config?.interval?.toLong() ?: 100
    currentAudioSource = config?.audioSource ?: "mic"
    // This must run before openRecord, which sizes its buffer from frameSize. Int × Long is
    // computed as Long, so the product cannot overflow Int before the division.
    frameSize = (currentSampleRate * currentInterval / 1000).toInt()
    console.log(TAG, "开始采集, audioSource=" + currentAudioSource)

    if (currentAudioSource != "system") {
        val record = openRecord {
            AudioRecord(MediaRecorder.AudioSource.MIC, currentSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, it)
        }
        if (record == null) {
            failStart(options, "麦克风初始化失败")
            return
        }
        audioRecord = record
        dataBuffer = ShortArray(frameSize)
        record.startRecording()
        // With "mixed", the microphone is already recording, but its reads wait for beginReads,
        // which runs after the playback record opens.
        if (currentAudioSource != "mixed") {
            return beginReads(options)
        }
    }
    // Reached only for "system" and "mixed".
    requestMediaProjection(options)
}

/** 停止采集 */
public fun stopAudioCapture() {
    isRecording = false
    // Cancels pending reads before the records are released.
    readHandler.removeCallbacksAndMessages(null)
    audioRecord?.run { stop(); release() }
    audioRecord = null
    systemAudioRecord?.run { stop(); release() }
    systemAudioRecord = null
    mediaProjection?.stop()
    mediaProjection = null
    // If there is no app context, the service is not stopped.
    val ctx = UTSAndroid.getAppContext()
    ctx?.stopService(Intent(ctx, MediaProjectionService::class.java))
    // Drops any half-filled pair, so a later start never mixes in a frame from this run.
    mixedMicBuffer = null
    mixedSystemBuffer = null
    console.log(TAG, "采集已停止")
}

/**
 * Only one callback is kept; registering again replaces it.
 */
public fun onAudioFrame(callback: (AudioFrameData) -> Unit) { frameCallback = callback }

public fun onAudioError(callback: (String) -> Unit) { errorCallback = callback }

/**
 * Success is called with no arguments, and fail with the message.
 */
public fun startAudioCaptureByJs(options: AudioCaptureConfigJSONObject) {
    startAudioCapture(AudioCaptureConfig(options.config, { options.success?.invoke() }, { options.fail?.invoke(it) }))
}

public fun onAudioFrameByJs(callback: UTSCallback) = onAudioFrame { callback(it) }

public fun onAudioErrorByJs(callback: UTSCallback) = onAudioError { callback(it) }

/** A record with a buffer of at least the minimum size and two frames, or null once released. */
private fun openRecord(build: (Int) -> AudioRecord): AudioRecord? {
    val minBufferSize = AudioRecord.getMinBufferSize(currentSampleRate, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT)
    var record: AudioRecord? = null
    try {
        // The size is in bytes: 2 bytes per sample × 2 frames. For 80-sample frames that is 320
        // bytes, unless the platform minimum is larger.
        record = build(Math.max(minBufferSize, frameSize * 2 * 2))
        if (record.state == AudioRecord.STATE_INITIALIZED) {
            return record
        }
    } catch (e: Exception) {
        console.log(TAG, "AudioRecord创建失败: " + e.message)
    }
    // Releases a record that was built but is not initialized. If build threw, record is still
    // null.
    record?.release()
    return null
}

/** Lets go of what a failed start had opened, then runs fail. */
private fun failStart(options: AudioCaptureConfig, errMsg: String) {
    // Because stopAudioCapture runs first, the microphone record, projection and service are
    // released before fail is called.
    stopAudioCapture()
    options.fail?.invoke(errMsg)
}

/** 请求屏幕录制授权，授权后由前台服务获取 MediaProjection */
private fun requestMediaProjection(options: AudioCaptureConfig) {
    // Throws if no activity is attached.
    val activity = UTSAndroid.getUniActivity()!!
    val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    // lateinit lets the lambda refer to itself, so it can unregister.
    lateinit var listener: (Int, Int, Intent?) -> Unit
    listener = { requestCode, resultCode, data ->
        if (requestCode == REQUEST_CODE_MEDIA_PROJECTION) {
            // Removed on the first matching result, whether consent was granted or refused.
            UTSAndroid.offAppActivityResult(listener)
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The service receives the consent result and both continuations before it is
                // started.
                MediaProjectionService.setPendingResult(resultCode, data,
                    { startSystemRecord(options) }, { errMsg -> failStart(options, errMsg) })
                val ctx = UTSAndroid.getAppContext()!!
                ctx.startForegroundService(Intent(ctx, MediaProjectionService::class.java))
            } else {
                failStart(options, "用户拒绝了屏幕录制授权")
            }
        }
    }
    UTSAndroid.onAppActivityResult(listener)
    activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE_MEDIA_PROJECTION)
}

/** 用 MediaProjection 录制系统播放的音频 */
private fun startSystemRecord(options: AudioCaptureConfig) {
    val record = openRecord {
        // Built inside openRecord's try block, so a null mediaProjection or a builder exception
        // ends as a null record and then failStart.
        val captureConfig = AudioPlaybackCaptureConfiguration.Builder(mediaProjection!!)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val format = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(currentSampleRate).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()
        AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(it)
            .setAudioPlaybackCaptureConfig(captureConfig).build()
    }
    if (record == null) {
        failStart(options, "系统音频录制初始化失败")
        return
    }
    systemAudioRecord = record
    // Uses the same length as microphone frames, so mixed pairs line up.
    systemFrameSize = frameSize
    systemDataBuffer = ShortArray(systemFrameSize)
    record.startRecording()
    beginReads(options)
}

/** 报告成功并开始读取 */
private fun beginReads(options: AudioCaptureConfig) {
    isRecording = true
    // Success is reported before the first read. The system read is posted before the microphone
    // read with the same delay.
    options.success?.invoke()
    if (systemAudioRecord != null) {
        scheduleNextSystemRead()
    }
    if (audioRecord != null) {
        scheduleNextRead()
    }
}
