/*
 * JSON-object form of the capture config, in which success and fail are untyped UTSCallback values
 * rather than lambdas.
 */
package uts.sdk.modules.windousuAudioCapture

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

public open class AudioCaptureConfigJSONObject : UTSJSONObject() {
    public open var config: AudioCaptureOptions? = null
    public open var success: UTSCallback? = null
    public open var fail: UTSCallback? = null
};
