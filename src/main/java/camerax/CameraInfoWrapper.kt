package camerax

class CameraInfoWrapper(@JvmField val api: HostApi)
