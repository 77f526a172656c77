package camerax

class CameraControlWrapper(@JvmField val api: HostApi)
