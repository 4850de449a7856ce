/*
 * Runs the same loop over systemAudioRecord and systemDataBuffer. Each pass reads up to
 * systemFrameSize samples and either sends them as a mono frame at currentSampleRate or, in mixed
 * mode, parks them in mixedSystemBuffer for tryMixAndSend.
 */
package uts.sdk.modules.windousuAudioCapture

import io.dcloud.uts.UTSArray

/**
 * 读取系统音频帧的 Runnable
 */
public open class ReadSystemFrameRunnable : Runnable {

    override fun run() {
        if (!isRecording || systemAudioRecord == null || frameCallback == null || systemDataBuffer == null) {
            return
        }

        try {
            val samplesRead = systemAudioRecord!!.read(systemDataBuffer!!, 0, systemFrameSize)

            if (samplesRead > 0 && frameCallback != null) {
                val frameBuffer = UTSArray<Number>()
                // Only the samplesRead valid entries are copied, so stale data beyond them in the
                // reused buffer is never sent.
                for (i in 0 until samplesRead) {
                    frameBuffer.push(systemDataBuffer!![i])
                }

                if (currentAudioSource == "mixed") {
                    mixedSystemBuffer = frameBuffer
                    tryMixAndSend()
                } else {
                    val frameData = AudioFrameData(
                        frameBuffer = frameBuffer,
                        sampleCount = samplesRead,
                        sampleRate = currentSampleRate,
                        channelCount = 1
                    )
                    frameCallback!!.invoke(frameData)
                }
            }
        } catch (e: Exception) {
            errorCallback?.invoke("系统音频读取错误: " + e.message)
            // The error is reported through errorCallback, and returning before
            // scheduleNextSystemRead ends the system audio loop.
            return
        }

        scheduleNextSystemRead()
    }
}
