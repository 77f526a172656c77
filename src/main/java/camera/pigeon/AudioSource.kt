package camera.pigeon

import java.util.concurrent.Executor

/**
 * An audio source whose release work runs on its own [executor].
 */
class AudioSource(@JvmField val executor: Executor) {
    @Volatile
    var isReleased: Boolean = false
        private set

    fun release() {
        isReleased = true
    }
}
