package camerax

class CameraSizeWrapper(@JvmField val api: HostApi)
