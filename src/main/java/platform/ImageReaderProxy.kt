package platform

import android.media.Image

interface ImageReaderProxy {
    /** The newest image, or null when no frame is ready. */
    fun acquireLatestImage(): Image?
}
