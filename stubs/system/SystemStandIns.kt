/*
 * Stand-ins for what Robolectric lacks, compiled with the tests and the example only: the
 * projection token of a granted screen-capture consent, and the system's audio policy service.
 */
package stubs.system

import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import android.os.Binder
import android.os.Parcel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

/** Every call on the token succeeds and answers 1. */
public open class ProjectionToken : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        reply?.writeNoException()
        reply?.writeInt(1)
        return true
    }
}

/** Accepts the registration that a playback-capture AudioRecord asks for. */
@Implements(AudioManager::class)
public open class ShadowAudioPolicyRegistration : ShadowAudioManager() {
    public companion object {
        @JvmStatic
        @Implementation
        public fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("playback-capture")
            return 0
        }
    }
}
