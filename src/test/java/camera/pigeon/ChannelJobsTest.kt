package camera.pigeon

import android.util.Log
import android.util.Range
import android.util.Size
import camerax.CameraControlWrapper
import camerax.CameraInfoWrapper
import camerax.CameraSizeWrapper
import camerax.ControlCallback
import camerax.HostApi
import camerax.InstanceHost
import camerax.PigeonError
import camerax.ProxyHolder
import camerax.RegistrarHolder
import errors.ErrorLog
import instances.InstanceId
import messaging.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    private val host = InstanceHost()
    private val api = HostApi(host)

    private fun send(handler: PigeonChannelHandler, message: List<Any?>): List<*> {
        var replied: Any? = null
        handler.onMessage(message, object : Reply {
            override fun send(reply: Any?) {
                replied = reply
            }
        })
        return replied as List<*>
    }

    private fun registrarLogs(): List<String> =
        ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").filter { it.type == Log.ERROR }.map { it.msg }

    @Test
    fun sizeMessageKeepsTheSize() {
        assertEquals(listOf(null), send(PigeonChannelHandler(CameraSizeWrapper(api), 27), listOf(7L, 640L, 480L)))
        assertEquals(Size(640, 480), host.find(7L))
    }

    @Test
    fun rangeMessageKeepsTheRangeOrRepliesWithTheError() {
        val handler = PigeonChannelHandler(CameraInfoWrapper(api), 23)
        assertEquals(listOf(null), send(handler, listOf(8L, 1L, 30L)))
        assertEquals(Range(1, 30), host.find(8L))

        val error = send(handler, listOf(9L, 30L, 1L))
        assertEquals(3, error.size)
        assertEquals("IllegalArgumentException", error[0])
        assertTrue((error[1] as String).contains("lower must be less than or equal to upper"))
        assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
        assertNull(host.find(9L))
    }

    @Test
    fun controlMessageKeepsACallbackForTheWrapper() {
        val wrapper = CameraControlWrapper(api)
        assertEquals(listOf(null), send(PigeonChannelHandler(wrapper, 13), listOf(10L)))
        assertSame(wrapper, (host.find(10L) as ControlCallback).wrapper)
    }

    @Test
    fun lookupGivesTheKeptInstanceOrNull() {
        val size = Size(1, 2)
        host.handleSize(size, 11L)
        val lookup = PigeonChannelHandler(host, 0)
        assertSame(size, lookup.apply(11L))
        assertNull(lookup.apply(12L))
    }

    @Test
    fun strongReferenceReplyRecordsErrors() {
        val handler = PigeonChannelHandler(InstanceId(42L), 12)
        val before = ErrorLog.errors.size

        handler.onReply(listOf(null))
        assertEquals(before, ErrorLog.errors.size)

        handler.onReply(listOf("c", "m", "d"))
        val error = ErrorLog.errors.last() as PigeonError
        assertEquals(listOf("c", "m", "d"), listOf(error.code, error.errorMessage, error.details))
        assertTrue(registrarLogs().single().endsWith("identifier: 42"))

        handler.onReply("unreachable")
        assertEquals("channel-error", (ErrorLog.errors.last() as PigeonError).code)
        assertEquals(before + 2, ErrorLog.errors.size)
    }

    @Test
    fun newInstanceRepliesReportUnderTheKindsClassName() {
        PigeonChannelHandler(RegistrarHolder(5L), 15).onReply(listOf("code", "boom", null))
        PigeonChannelHandler(ProxyHolder(6L), 17).onReply(listOf(null))
        PigeonChannelHandler(RegistrarHolder(7L), 99).onReply(listOf("code", "bang", "d"))
        PigeonChannelHandler(RegistrarHolder(8L), 26).onReply(null)

        val logs = registrarLogs()
        assertEquals(3, logs.size)
        assertEquals("Failed to create new instance of Camera with identifier: 5: code: boom", logs[0])
        assertEquals("Failed to create new instance of CameraStateStateError with identifier: 7: code: bang", logs[1])
        assertTrue(logs[2].startsWith("Failed to create new instance of CameraSize with identifier: 8: channel-error:"))
        assertTrue(logs[2].contains(".CameraSize.pigeon_newInstance'"))
    }
}
