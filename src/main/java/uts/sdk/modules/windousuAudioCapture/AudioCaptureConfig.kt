/*
 * Bundles capture options with a success callback and a fail callback that receives an error
 * message.
 */
package uts.sdk.modules.windousuAudioCapture

import io.dcloud.uts.UTSObject

public open class AudioCaptureConfig (
    public open var config: AudioCaptureOptions? = null,
    public open var success: (() -> Unit)? = null,
    public open var fail: ((String) -> Unit)? = null
): UTSObject()
