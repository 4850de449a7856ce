/*
 * The start: plays a uni-app page, the user and the system (see README). Its name keeps it out of the test run.
 */
package uts.sdk.modules.windousuAudioCapture

import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import android.media.projection.MediaProjectionManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import stubs.system.ProjectionToken

/** Feeds the microphone record (audio source 1) and the playback-capture record (8) in order. */
public open class PcmFeed(mic: ShortArray?, system: ShortArray?) : ShadowAudioRecord.AudioRecordSourceProvider {
    private val inputs = mapOf(1 to mic, 8 to system)
    /**
     * Read position for each audio source.
     */
    private val read = HashMap<Int, Int>()
    /**
     * The total of samples handed out by both sources; drain stops once this stops growing.
     */
    public open val consumed: Int get() = read.values.sum()

    init {
        // Each new feed replaces the provider, so the most recently built feed answers later
        // reads.
        ShadowAudioRecord.setSourceProvider(this)
    }

    override fun get(record: AudioRecord): ShadowAudioRecord.AudioRecordSource = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            // A source with no input gives 0 samples.
            val input = inputs[record.audioSource] ?: return 0
            val from = read[record.audioSource] ?: 0
            // A 200-sample input read 80 at a time gives 80, 80, 40 and then 0.
            val count = Math.min(size, input.size - from)
            System.arraycopy(input, from, audioData, offset, count)
            read[record.audioSource] = from + count
            return count
        }
    }

    /** Runs the main looper until a read brings nothing: the inputs are used up or the reads ended. */
    public open fun drain(interval: Long) {
        do {
            val before = consumed
            // Each step advances one capture interval, so one scheduled read per source can run.
            ShadowLooper.idleMainLooper(interval, TimeUnit.MILLISECONDS)
        } while (consumed != before)
    }
}

/** Opens a page: an activity handed to the runtime. */
public fun openPage(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { UTSAndroid.attach(it) }

/** Answers the consent request as the user, then starts the service asked for as the system. */
public fun answerConsent(activity: Activity, grant: Boolean, data: Intent? = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, ProjectionToken())): MediaProjectionService? {
    // Null when nothing asked for consent, as with the "mic" source.
    val request = shadowOf(activity).nextStartedActivityForResult ?: return null
    // A refusal sends RESULT_CANCELED with no data, and requestMediaProjection then calls
    // failStart.
    UTSAndroid.dispatchActivityResult(request.requestCode,
        if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (grant) data else null)
    // Null when no service was started, as after a refusal.
    val service = shadowOf(activity.application).nextStartedService ?: return null
    return Robolectric.buildService(MediaProjectionService::class.java, service).create().startCommand(0, 1).get()
}

@RunWith(RobolectricTestRunner::class)
public class AudioCaptureExample {
    private fun pcm(name: String): ShortArray? {
        // The property holds the path of a raw little-endian 16-bit file. A missing property gives
        // null, and that source then feeds nothing.
        val pcm = ByteBuffer.wrap(File(System.getProperty(name) ?: return null).readBytes())
        // An odd trailing byte is dropped by the division.
        return ShortArray(pcm.remaining() / 2).also { pcm.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }

    @Test
    public fun run() {
        val activity = openPage()
        onAudioFrameByJs(UTSCallback { args ->
            val frame = args[0] as AudioFrameData
            println("frame: ${frame.sampleCount} samples, ${frame.sampleRate} Hz, ${frame.channelCount} ch: " +
                frame.frameBuffer.joinToString(" "))
        })
        onAudioErrorByJs(UTSCallback { args -> println("error: ${args[0]}") })

        val source = System.getProperty("source", "mic")
        val interval = System.getProperty("interval", "100").toLong()
        val feed = PcmFeed(pcm("mic"), pcm("system"))
        val options = AudioCaptureConfigJSONObject()
        // A missing "rate" property leaves sampleRate null, and startAudioCapture then uses 16000.
        options.config = AudioCaptureOptions(sampleRate = System.getProperty("rate")?.toInt(), interval = interval,
            audioSource = source)
        options.success = UTSCallback { println("success") }
        options.fail = UTSCallback { args -> println("fail: ${args[0]}") }
        startAudioCaptureByJs(options)
        // Any source other than "mic" asks for consent, which is granted unless the "grant"
        // property is "false".
        if (source != "mic") {
            answerConsent(activity, System.getProperty("grant") != "false")
        }
        feed.drain(interval)
        stopAudioCapture()
        println("stopped")
    }
}
