package pipe

import android.media.Image

/**
 * Receives each image that is delivered to an [ImageHandler].
 */
fun interface ImageSink {
    fun onImage(image: Image)
}

class ImageHandler(@JvmField val imageSink: ImageSink)
