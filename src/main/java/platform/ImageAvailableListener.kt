package platform

interface ImageAvailableListener {
    fun onImageAvailable(imageReaderProxy: ImageReaderProxy)
}
