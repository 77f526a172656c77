package camera.pigeon

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.concurrent.futures.CallbackToFutureAdapter
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import pipe.FetchState

@RunWith(RobolectricTestRunner::class)
class FutureJobsTest {
    @Test
    fun audioReleaseRunsOnTheSourceExecutorAndResolvesToNull() {
        var executorThread: Thread? = null
        val executor = Executors.newSingleThreadExecutor { Thread(it).also { thread -> executorThread = thread } }
        val gate = CountDownLatch(1)
        executor.execute { gate.await() }
        val source = AudioSource(executor)
        var resolvedOn: Thread? = null

        val future = CallbackToFutureAdapter.getFuture(PigeonChannelHandler(source, 0))
        future.addListener({ resolvedOn = Thread.currentThread() }, Runnable::run)
        assertFalse(source.isReleased)
        assertTrue(future.toString().contains("AudioSource-release"))
        gate.countDown()

        assertNull(future.get(5, TimeUnit.SECONDS))
        executor.shutdown()
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        assertTrue(source.isReleased)
        assertSame(executorThread, resolvedOn)
    }

    @Test
    fun jobFutureFollowsTheJob() {
        val done = Job()
        val doneFuture = CallbackToFutureAdapter.getFuture(PigeonChannelHandler(done, 4))
        done.complete()
        assertNull(doneFuture.get(5, TimeUnit.SECONDS))

        val cancelled = Job()
        val cancelledFuture = CallbackToFutureAdapter.getFuture(PigeonChannelHandler(cancelled, 4))
        cancelled.cancel()
        assertTrue(cancelledFuture.isCancelled)

        val failure = IOException("disk")
        val failed = Job()
        val failedFuture = CallbackToFutureAdapter.getFuture(PigeonChannelHandler(failed, 4))
        failed.completeExceptionally(failure)
        val thrown = runCatching { failedFuture.get(5, TimeUnit.SECONDS) }.exceptionOrNull()
        assertSame(failure, (thrown as ExecutionException).cause)
    }

    @Test
    fun fetchResolvesWithTheCameraIds() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val state = FetchState(CoroutineScope(Dispatchers.Default), manager)

        val none = CallbackToFutureAdapter.getFuture(PigeonChannelHandler(state, 1))
        assertEquals(emptyList<String>(), none.get(5, TimeUnit.SECONDS))

        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(manager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
        val two = CallbackToFutureAdapter.getFuture(PigeonChannelHandler(state, 1))
        assertEquals(listOf("0", "1"), (two.get(5, TimeUnit.SECONDS) as List<*>).sortedBy { it as String })
    }
}
