/*
 * Optional capture settings: sample rate, channel count, interval and audio source each default to
 * null when unset.
 */
package uts.sdk.modules.windousuAudioCapture

import io.dcloud.uts.UTSObject

public open class AudioCaptureOptions (
    public open var sampleRate: Number? = null,
    public open var channelCount: Number? = null,
    public open var interval: Number? = null,
    public open var audioSource: String? = null
): UTSObject()
