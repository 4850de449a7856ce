/*
 * Reads one microphone frame and copies the samples into a number array. In mixed mode the array
 * goes to mixedMicBuffer and tryMixAndSend; otherwise frameCallback receives it as a mono frame.
 * The runnable then schedules the next read.
 */
package uts.sdk.modules.windousuAudioCapture

import io.dcloud.uts.UTSArray

/**
 * 读取麦克风音频帧的 Runnable
 */
public open class ReadFrameRunnable : Runnable {

    override fun run() {
        // Any missing piece, or a stopped recording, ends the loop with no further read scheduled.
        if (!isRecording || audioRecord == null || frameCallback == null || dataBuffer == null) {
            return
        }

        try {
            val samplesRead = audioRecord!!.read(dataBuffer!!, 0, frameSize)

            // A zero or negative read sends nothing but still schedules the next read.
            if (samplesRead > 0 && frameCallback != null) {
                val frameBuffer = UTSArray<Number>()
                for (i in 0 until samplesRead) {
                    frameBuffer.push(dataBuffer!![i])
                }

                if (currentAudioSource == "mixed") {
                    mixedMicBuffer = frameBuffer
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
            errorCallback?.invoke("音频读取错误: " + e.message)
            // Returning here skips scheduleNextRead, so one failed read stops the microphone loop.
            return
        }

        scheduleNextRead()
    }
}
