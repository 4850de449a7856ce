/*
 * One frame handed to the frame callback, holding the samples as a number array with their count,
 * sample rate and channel count. On the single-source path the readers set sampleCount to the
 * array's length and channelCount to 1.
 */
@file:Suppress("MUST_BE_INITIALIZED_OR_FINAL_OR_ABSTRACT")
package uts.sdk.modules.windousuAudioCapture

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

public open class AudioFrameData (
    frameBuffer: UTSArray<Number>,
    sampleCount: Number,
    sampleRate: Number,
    channelCount: Number
): UTSObject() {
    @JsonNotNull
    public open var frameBuffer: UTSArray<Number>;
    @JsonNotNull
    public open var sampleCount: Number;
    @JsonNotNull
    public open var sampleRate: Number;
    @JsonNotNull
    public open var channelCount: Number;
    init {
        this.frameBuffer = frameBuffer
        this.sampleCount = sampleCount
        this.sampleRate = sampleRate
        this.channelCount = channelCount
    }
}
