/*
 * The plug-in's jobs through its exported functions, and the consent and service branches.
 */
package uts.sdk.modules.windousuAudioCapture

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.UTSCallback
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
public class AudioCaptureTest {
    private lateinit var activity: Activity
    private val frames = ArrayList<AudioFrameData>()
    private val outcome = ArrayList<String>()
    /**
     * 200 samples rising by 7, from -600 up to 793.
     */
    private val ramp = ShortArray(200) { (it * 7 - 600).toShort() }

    @Before
    public fun setUp() {
        activity = openPage()
        // Each test registers its own callback, replacing the previous one.
        onAudioFrame { frames.add(it) }
    }

    @After
    public fun tearDown() = stopAudioCapture()

    /** Frames of 80 samples. */
    private fun start(source: String, mic: ShortArray? = null, system: ShortArray? = null) = PcmFeed(mic, system).also {
        // 8000 × 10 / 1000 = 80.
        startAudioCapture(AudioCaptureConfig(AudioCaptureOptions(8000, 1, 10, source),
            { outcome.add("success") }, { outcome.add("fail: " + it) }))
    }

    /**
     * Joins all frames into one list, so the result can be compared with the fed input.
     */
    private fun samples() = frames.flatMap { it.frameBuffer.map { s -> s.toShort() } }

    @Test
    public fun microphoneFramesCarryTheFedSamplesInOrder() {
        start("mic", mic = ramp).drain(10)
        assertEquals(listOf("success"), outcome)
        // 200 = 80 + 80 + 40; the last read returns the 40 samples left.
        assertEquals(listOf(80, 80, 40), frames.map { it.sampleCount })
        assertEquals(ramp.toList(), samples())
        assertTrue(frames.all { it.sampleRate == 8000 && it.channelCount == 1 })
    }

    @Test
    public fun noFrameComesAfterStop() {
        start("mic", mic = ramp)
        // 10 ms runs exactly the first read. After the stop, another 100 ms brings no further
        // frame because the pending posts were removed.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        stopAudioCapture()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(1, frames.size)
    }

    @Test
    public fun aReadThatThrowsReachesTheErrorCallbackAndEndsTheReads() {
        val errors = ArrayList<String>()
        onAudioError { errors.add(it) }
        // Every read throws.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int =
                    throw IllegalStateException("设备已断开")
            }
        }
        startAudioCapture(AudioCaptureConfig(AudioCaptureOptions(8000, 1, 10)))
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // A single message means the reads did not go on after the first throw.
        assertEquals(listOf("音频读取错误: 设备已断开"), errors)
    }

    @Test
    public fun theJsFormsReachTheCallbacks() {
        onAudioFrameByJs(UTSCallback { frames.add(it[0] as AudioFrameData) })
        val options = AudioCaptureConfigJSONObject()
        options.success = UTSCallback { outcome.add("success") }
        val feed = PcmFeed(ramp, null)
        // A null config means 16000 Hz, 100 ms and "mic", giving 1600-sample frames, so the whole
        // ramp fits in one frame read by drain(100).
        startAudioCaptureByJs(options)
        feed.drain(100)
        assertEquals(listOf("success"), outcome)
        assertEquals(ramp.toList(), samples())
    }

    @Test
    public fun grantedSystemCaptureRecordsThePlaybackThroughAForegroundService() {
        val feed = start("system", system = ramp)
        // Granting consent starts the service, which opens the playback record before draining.
        val service = answerConsent(activity, true)!!
        feed.drain(10)
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertEquals(listOf("success"), outcome)
        assertEquals(ramp.toList(), samples())
    }

    @Test
    public fun systemCaptureFailsWithoutAGrant() {
        start("system")
        // A refusal starts no service, so the only outcome is the failure.
        assertNull(answerConsent(activity, false))
        assertTrue(outcome.single().startsWith("fail: "))
        // A consent result without a projection token: getMediaProjection gives null.
        start("system")
        // This Intent carries no projection extra.
        val service = answerConsent(activity, true, Intent())!!
        assertEquals("fail: 获取MediaProjection失败：返回null", outcome[1])
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Checks that a fresh service, started with nothing pending, stops itself.
        val restarted = Robolectric.buildService(MediaProjectionService::class.java).create().startCommand(0, 2).get()
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }

    @Test
    public fun aMixedFrameIsTheClippedSumOfBothSources() {
        // The microphone samples are 0, 400, … 31600 and the system samples are all 2000. From
        // index 77 on, the sum (77 × 400 + 2000 = 32800) exceeds 32767 and is clamped.
        val feed = start("mixed", ShortArray(80) { (it * 400).toShort() }, ShortArray(80) { 2000 })
        answerConsent(activity, true)
        feed.drain(10)
        assertEquals(listOf("success"), outcome)
        // One mixed frame of 80 samples.
        assertEquals(List(80) { Math.min(32767, it * 400 + 2000).toShort() }, samples())
    }
}
