package pipe

import android.hardware.camera2.CameraManager
import kotlinx.coroutines.CoroutineScope

/**
 * What a camera data fetch needs: the [scope] it runs in and the [cameraManager] it reads.
 */
class FetchState(
    @JvmField val scope: CoroutineScope,
    @JvmField val cameraManager: CameraManager,
)
