package camera.pigeon

import android.content.Intent
import android.media.Image
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import intents.IntentHandlers
import intents.TaskHolder
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import keyevent.KeyEventState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import pipe.ImageHandler
import platform.ImageReaderProxy
import platform.KeyEventDelegate

@RunWith(RobolectricTestRunner::class)
class CallbackJobsTest {
    private class TestImage : Image() {
        override fun getFormat() = 0
        override fun getWidth() = 1
        override fun getHeight() = 1
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = emptyArray()
        override fun close() {}
    }

    private fun reader(acquire: () -> Image?) = object : ImageReaderProxy {
        override fun acquireLatestImage() = acquire()
    }

    @Test
    fun imageGoesToTheSinkAndAcquireFailuresStayInside() {
        val delivered = mutableListOf<Image>()
        val handler = PigeonChannelHandler(ImageHandler { delivered.add(it) }, 0)
        val image = TestImage()

        handler.onImageAvailable(reader { image })
        handler.onImageAvailable(reader { null })
        assertEquals(listOf<Image>(image), delivered)

        val failing = reader { throw IllegalStateException("closed") }
        handler.onImageAvailable(failing)
        assertTrue(ShadowLog.getLogsForTag("CXCP").isEmpty())
        ShadowLog.setLoggable("CXCP", Log.DEBUG)
        handler.onImageAvailable(failing)
        assertEquals(listOf("Failed to acquire latest image"), ShadowLog.getLogsForTag("CXCP").map { it.msg })
        assertEquals(1, delivered.size)
    }

    @Test
    fun keyEventReplyTellsTheDelegateOnce() {
        fun handled(reply: Any?): List<Boolean> {
            val told = mutableListOf<Boolean>()
            val delegate = object : KeyEventDelegate {
                override fun onKeyEventHandled(handled: Boolean) {
                    told.add(handled)
                }
            }
            PigeonChannelHandler(KeyEventState(delegate), 3).onReply(reply)
            return told
        }

        assertEquals(listOf(true), handled(JSONObject("{\"handled\":true}")))
        assertEquals(listOf(false), handled(JSONObject("{\"handled\":false}")))
        assertEquals(listOf(false), handled(null))
        assertTrue(ShadowLog.getLogsForTag("KeyEventChannel").isEmpty())
        assertEquals(listOf(false), handled(JSONObject("{}")))
        assertTrue(ShadowLog.getLogsForTag("KeyEventChannel").single().msg.startsWith("Unable to unpack JSON message"))
    }

    @Test
    fun tokenComesFromTheBundle() {
        fun token(task: Task<Any?>): Task<Any?> = task.continueWith(Runnable::run, PigeonChannelHandler(null, 0))
        fun bundle(key: String, value: String) = Bundle().apply { putString(key, value) }
        fun failure(task: Task<Any?>) = (token(task).exception as IOException).message

        val both = bundle("registration_id", "tok").apply { putString("unregistered", "gone") }
        assertEquals("tok", token(Tasks.forResult(both)).result)
        assertEquals("gone", token(Tasks.forResult(bundle("unregistered", "gone"))).result)
        assertEquals("INSTANCE_ID_RESET", failure(Tasks.forResult(bundle("error", "RST"))))
        assertEquals("X", failure(Tasks.forResult(bundle("error", "X"))))
        assertEquals("SERVICE_NOT_AVAILABLE", failure(Tasks.forResult(Bundle())))
        assertEquals("SERVICE_NOT_AVAILABLE", failure(Tasks.forResult(null)))

        val cause = IOException("offline")
        assertSame(cause, token(Tasks.forException(cause)).exception)
    }

    @Test
    fun intentTaskDoneReleasesTheWakeLock() {
        val intent = Intent("work")
        IntentHandlers.markWakeful(RuntimeEnvironment.getApplication(), intent)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)

        Tasks.forResult<Any?>(null).addOnCompleteListener(Runnable::run, PigeonChannelHandler(intent, 8))

        assertFalse(lock.isHeld)
        assertFalse(intent.hasExtra(IntentHandlers.EXTRA_WAKEFUL))
    }

    @Test
    fun heldTaskFinishesWithNull() {
        val holder = TaskHolder()
        val handler = PigeonChannelHandler(holder, 9)
        handler.onComplete(Tasks.forException(IOException("failed")))
        handler.onComplete(Tasks.forResult(null))

        assertTrue(holder.taskSource.task.isSuccessful)
        assertNull(holder.taskSource.task.result)
    }

    @Test
    fun timeoutIsCancelledWithoutInterrupting() {
        val executor = Executors.newSingleThreadScheduledExecutor()
        val started = CountDownLatch(1)
        val finish = CountDownLatch(1)
        val interrupted = AtomicBoolean()
        val timeout = executor.schedule({
            started.countDown()
            try {
                finish.await()
            } catch (e: InterruptedException) {
                interrupted.set(true)
            }
        }, 0, TimeUnit.MILLISECONDS)
        assertTrue(started.await(5, TimeUnit.SECONDS))

        PigeonChannelHandler(timeout, 10).onComplete(Tasks.forResult(null))
        finish.countDown()
        executor.shutdown()
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))

        assertTrue(timeout.isCancelled)
        assertFalse(interrupted.get())
    }
}
