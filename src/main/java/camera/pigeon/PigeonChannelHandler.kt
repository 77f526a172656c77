/*
 * Routes many unrelated callbacks through one class: the `kind` code picks a branch, and that
 * branch casts the untyped `target` to the type it needs. `attachCompleter` starts asynchronous
 * work and returns a label. `onMessage` unpacks channel arguments, calls a host method and always
 * sends one reply, either a success list or an error triple. `onReply` checks replies to outgoing
 * channel calls and reports failures. `then` turns a task's `Bundle` into a string or an
 * `IOException`. `onComplete` runs a cleanup step. Each `kind` must be paired with the matching
 * `target` type when the object is built, or the first callback fails with a `ClassCastException`.
 */
package camera.pigeon

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Range
import android.util.Size
import camerax.CameraControlWrapper
import camerax.CameraInfoWrapper
import camerax.CameraSizeWrapper
import camerax.ControlCallback
import camerax.PigeonError
import camerax.ProxyHolder
import camerax.RegistrarHolder
import channels.MessageHandler
import channels.ReplyHandler
import collections.Lists
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import completion.CompletionCallback
import coroutines.BackgroundJob
import coroutines.CoroutineLauncher
import errors.ErrorLog
import functions.ValueFunction
import futures.Completer
import futures.FutureResolver
import instances.InstanceId
import intents.IntentHandlers
import intents.TaskHolder
import java.io.IOException
import java.util.concurrent.ScheduledFuture
import keyevent.KeyEventState
import logging.Debug
import lookup.LongLookup
import messaging.Reply
import org.json.JSONException
import org.json.JSONObject
import pipe.FetchDataBlock
import pipe.FetchState
import pipe.ImageHandler
import platform.ImageAvailableListener
import platform.ImageReaderProxy
import platform.KeyEventDelegate
import reporting.Reporter
import results.Wrap
import runnables.RunnableWrapper

/**
 * Shared callback implementation; [kind] selects which behaviour applies to [target].
 */
class PigeonChannelHandler(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : FutureResolver, ValueFunction, MessageHandler, ImageAvailableListener, Continuation<Any?, Any?>, OnCompleteListener<Any?>, ReplyHandler {
    /**
     * Hands the completer to asynchronous work chosen by `kind` and returns a label string for
     * that work. Every `kind` other than 0 and 4 takes the last branch, so its `target` must be a
     * `FetchState`.
     */
    override fun attachCompleter(completer: Completer): Any {
        return when (kind) {
            0 -> {
                val audioSource = target as AudioSource
                // The release runs on the audio source's own executor rather than on the calling
                // thread. The completer travels inside the wrapped runnable so it can be resolved
                // there.
                audioSource.executor.execute(RunnableWrapper(24, audioSource, completer))
                "AudioSource-release"
            }
            // The completer is resolved through a completion callback on the job, so it settles
            // whenever the job finishes.
            4 -> {
                (target as BackgroundJob).invokeOnCompletion(CompletionCallback(completer, 11))
                "Job.asListenableFuture"
            }
            else -> {
                val fetchState = target as FetchState
                // Starts the fetch block in the fetch state's own scope. The block receives both
                // the state and the completer.
                CoroutineLauncher.start(fetchState.scope, null, FetchDataBlock(fetchState, completer, null), 3)
                "FetchData for PipeCameraPresence0"
            }
        }
    }

    /**
     * Looks up the argument in the `target` table. `t` must be a non-null `Long`; any other value
     * fails the cast before the lookup runs.
     */
    override fun apply(t: Any?): Any? {
        return (target as LongLookup).find(t as Long)
    }

    /**
     * Every branch expects `message` to be a list whose first element is the instance identifier.
     * Every branch calls `reply.send` exactly once, with `Wrap.single(null)` on success or a
     * three-element error list on any throwable. Every `kind` other than 13 and 23 takes the last
     * branch and needs a `CameraSizeWrapper` `target`.
     */
    override fun onMessage(message: Any?, reply: Reply) {
        when (kind) {
            13 -> {
                val wrapper = target as CameraControlWrapper
                // Integers arrive from the channel as `Long`, so the identifier is cast to `Long`
                // rather than `Int`.
                val identifierArg = (message as List<*>)[0] as Long
                val wrapped: List<Any?> = try {
                    wrapper.api.host.handleCallback(ControlCallback(wrapper), identifierArg)
                    Wrap.single(null)
                } catch (exception: Throwable) {
                    // A `PigeonError` keeps its own code, message and details in that order. This
                    // is the same layout the `onReply` branches read back.
                    if (exception is PigeonError) {
                        Lists.of(exception.code, exception.errorMessage, exception.details)
                    } else {
                        // For any other throwable, the error code becomes the class's simple name,
                        // for example "IllegalArgumentException".
                        val errorName: String = exception::class.java.simpleName
                        // The details field carries the cause plus the full stack trace, so the
                        // receiving side can see where the failure happened.
                        val errorDetails = "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        Lists.of(errorName, exception.toString(), errorDetails)
                    }
                }
                // The send sits outside the try block, so a failure while replying is not turned
                // into an error reply.
                reply.send(wrapped)
            }
            23 -> {
                val wrapper = target as CameraInfoWrapper
                // Arguments are read by position: identifier, lower bound, upper bound.
                val identifierArg = (message as List<*>)[0] as Long
                val lowerArg = message[1] as Long
                val upperArg = message[2] as Long
                val wrapped: List<Any?> = try {
                    // `toInt()` keeps only the low 32 bits. For example, an upper bound of
                    // 4294967297 becomes 1, so the bounds must already fit in an `Int`.
                    wrapper.api.host.handleRange(Range<Int>(lowerArg.toInt(), upperArg.toInt()), identifierArg)
                    Wrap.single(null)
                } catch (exception: Throwable) {
                    if (exception is PigeonError) {
                        Lists.of(exception.code, exception.errorMessage, exception.details)
                    } else {
                        val errorName: String = exception::class.java.simpleName
                        val errorDetails = "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        Lists.of(errorName, exception.toString(), errorDetails)
                    }
                }
                reply.send(wrapped)
            }
            else -> {
                val wrapper = target as CameraSizeWrapper
                // Arguments are read by position: identifier, width, height.
                val identifierArg = (message as List<*>)[0] as Long
                val widthArg = message[1] as Long
                val heightArg = message[2] as Long
                val wrapped: List<Any?> = try {
                    // Width and height are narrowed to `Int` the same way as the range bounds. A
                    // message of [7, 1920, 1080] calls `handleSize` with a 1920x1080 size for
                    // identifier 7.
                    wrapper.api.host.handleSize(Size(widthArg.toInt(), heightArg.toInt()), identifierArg)
                    Wrap.single(null)
                } catch (exception: Throwable) {
                    if (exception is PigeonError) {
                        Lists.of(exception.code, exception.errorMessage, exception.details)
                    } else {
                        val errorName: String = exception::class.java.simpleName
                        val errorDetails = "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        Lists.of(errorName, exception.toString(), errorDetails)
                    }
                }
                reply.send(wrapped)
            }
        }
    }

    /**
     * Takes only the newest image, so older queued images are not delivered here. A null result
     * means no image was ready and nothing is passed on.
     */
    override fun onImageAvailable(imageReaderProxy: ImageReaderProxy) {
        val handler = target as ImageHandler
        try {
            val image = imageReaderProxy.acquireLatestImage()
            if (image != null) {
                // Only a non-null image reaches the sink. The sink receives it directly with no
                // copy made here.
                handler.imageSink.onImage(image)
            }
        } catch (e: IllegalStateException) {
            if (Debug.isEnabled()) {
                Log.e("CXCP", "Failed to acquire latest image")
            }
        }
    }

    /**
     * Inspects replies to outgoing channel calls. Kinds 14 to 28 all follow one pattern and differ
     * only in the class name, the channel name and whether `target` is a `RegistrarHolder` or a
     * `ProxyHolder`. Every unlisted `kind` falls into the last branch, including 27.
     */
    override fun onReply(replyObj: Any?) {
        when (kind) {
            3 -> {
                val state = target as KeyEventState
                
                // The delegate is always notified. A null reply or an unreadable JSON reply counts
                // as not handled.
                var handled = false
                if (replyObj != null) {
                    try {
                        // Only a `JSONException` is caught. A reply that is not a `JSONObject`
                        // fails the cast and escapes this callback.
                        val json = replyObj as JSONObject
                        handled = json.getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                
                (state.delegate as KeyEventDelegate).onKeyEventHandled(handled)
            }
            // A list reply with more than one element is an error triple. A list of zero or one
            // element means success and nothing happens. Any reply that is not a list, including
            // null, means the channel could not be reached.
            12 -> {
                val instance = target as InstanceId
                val identifier = instance.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        // Elements are code, message and details, with details allowed to be null.
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        ErrorLog.record(error)
                        // The log names the identifier so the failed removal can be traced to one
                        // instance.
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    // Records a fixed "channel-error" whose details are empty text, then logs the
                    // same identifier message as the error-triple case.
                    ErrorLog.record(PigeonError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.", ""))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
            // Reply to creating an `AspectRatioStrategy` instance on the other side. The holder
            // here is a `RegistrarHolder`.
            14 -> {
                val holder = target as RegistrarHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        // Failures are reported with the class name and identifier, so the report
                        // shows which instance could not be created.
                        Reporter.reportFailure(error, "AspectRatioStrategy", identifier)
                    }
                } else {
                    // A reply that is not a list is reported as a channel error whose details are
                    // empty text.
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.pigeon_newInstance'.", "", "AspectRatioStrategy", identifier)
                }
            }
            // Same pattern for `Camera`, with a `RegistrarHolder` `target`.
            15 -> {
                val holder = target as RegistrarHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "Camera", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera.pigeon_newInstance'.", "", "Camera", identifier)
                }
            }
            // Same pattern for `Camera2CameraControl`, with a `RegistrarHolder` `target`.
            16 -> {
                val holder = target as RegistrarHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "Camera2CameraControl", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraControl.pigeon_newInstance'.", "", "Camera2CameraControl", identifier)
                }
            }
            // Kinds 17, 18, 19, 21, 24 and 25 expect a `ProxyHolder` `target` instead of a
            // `RegistrarHolder`. Passing the other holder type fails the cast.
            17 -> {
                val holder = target as ProxyHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "Camera2CameraInfo", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraInfo.pigeon_newInstance'.", "", "Camera2CameraInfo", identifier)
                }
            }
            // Same pattern for `CameraCharacteristics`, with a `ProxyHolder` `target`.
            18 -> {
                val holder = target as ProxyHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "CameraCharacteristics", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraCharacteristics.pigeon_newInstance'.", "", "CameraCharacteristics", identifier)
                }
            }
            // Same pattern for `CameraCharacteristicsKey`, with a `ProxyHolder` `target`.
            19 -> {
                val holder = target as ProxyHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "CameraCharacteristicsKey", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraCharacteristicsKey.pigeon_newInstance'.", "", "CameraCharacteristicsKey", identifier)
                }
            }
            // Same pattern for `CameraControl`, with a `RegistrarHolder` `target`.
            20 -> {
                val holder = target as RegistrarHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "CameraControl", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraControl.pigeon_newInstance'.", "", "CameraControl", identifier)
                }
            }
            // Same pattern for `CameraInfo`, with a `ProxyHolder` `target`.
            21 -> {
                val holder = target as ProxyHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "CameraInfo", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraInfo.pigeon_newInstance'.", "", "CameraInfo", identifier)
                }
            }
            // Same pattern for `CameraIntegerRange`, with a `RegistrarHolder` `target`.
            22 -> {
                val holder = target as RegistrarHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "CameraIntegerRange", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraIntegerRange.pigeon_newInstance'.", "", "CameraIntegerRange", identifier)
                }
            }
            // Same pattern for `CameraPermissionsError`, with a `ProxyHolder` `target`.
            24 -> {
                val holder = target as ProxyHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "CameraPermissionsError", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraPermissionsError.pigeon_newInstance'.", "", "CameraPermissionsError", identifier)
                }
            }
            // Same pattern for `CameraSelector`, with a `ProxyHolder` `target`.
            25 -> {
                val holder = target as ProxyHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "CameraSelector", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraSelector.pigeon_newInstance'.", "", "CameraSelector", identifier)
                }
            }
            // Same pattern for `CameraSize`, with a `RegistrarHolder` `target`.
            26 -> {
                val holder = target as RegistrarHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "CameraSize", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraSize.pigeon_newInstance'.", "", "CameraSize", identifier)
                }
            }
            // Same pattern for `CameraState`, with a `RegistrarHolder` `target`.
            28 -> {
                val holder = target as RegistrarHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "CameraState", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraState.pigeon_newInstance'.", "", "CameraState", identifier)
                }
            }
            else -> {
                // Catches `kind` 27 and any other unlisted code. All of them are reported as
                // `CameraStateStateError` and need a `RegistrarHolder` `target`.
                val holder = target as RegistrarHolder
                val identifier = holder.identifier
                if (replyObj is List<*>) {
                    if (replyObj.size > 1) {
                        val error = PigeonError(replyObj[0] as String, replyObj[1] as String, replyObj[2] as String?)
                        Reporter.reportFailure(error, "CameraStateStateError", identifier)
                    }
                } else {
                    Reporter.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraStateStateError.pigeon_newInstance'.", "", "CameraStateStateError", identifier)
                }
            }
        }
    }

    /**
     * Continuation that turns a `Bundle` result into a string.
     * `getResult(IOException::class.java)` rethrows an `IOException` failure from the task as is,
     * and a null bundle becomes `SERVICE_NOT_AVAILABLE`.
     */
    override fun then(result: Task<Any?>): Any? {
        val bundle = result.getResult(IOException::class.java) as Bundle?
            ?: throw IOException("SERVICE_NOT_AVAILABLE")
        // The checks run in a fixed order: "registration_id" first, then "unregistered", then
        // "error". A bundle holding both an id and an error therefore still returns the id.
        val registrationId = bundle.getString("registration_id")
        if (registrationId != null) {
            return registrationId
        }
        val unregistered = bundle.getString("unregistered")
        if (unregistered != null) {
            return unregistered
        }
        val error = bundle.getString("error")
        // "RST" is tested before the general error case so it becomes `INSTANCE_ID_RESET` instead
        // of being rethrown as raw text.
        if ("RST" == error) {
            throw IOException("INSTANCE_ID_RESET")
        }
        if (error != null) {
            // Any other error text becomes the exception message unchanged.
            throw IOException(error)
        }
        // A new `Throwable` is attached only so the warning logs the current stack trace. The
        // bundle matched none of the expected keys.
        Log.w("FirebaseMessaging", "Unexpected response: " + bundle, Throwable())
        throw IOException("SERVICE_NOT_AVAILABLE")
    }

    /**
     * Ignores the task's result and runs only a cleanup step chosen by `kind`. Every `kind` other
     * than 8 and 9 cancels the `ScheduledFuture` with `cancel(false)`, which stops a pending run
     * but does not interrupt one already running.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            8 -> {
                // The intent is handed back for completion, whether the task succeeded or failed.
                IntentHandlers.complete(target as Intent)
            }
            // The task source is completed with null whatever the task's outcome. The `try` form
            // avoids an exception if the source is already complete.
            9 -> {
                (target as TaskHolder).taskSource.trySetResult(null)
            }
            else -> {
                (target as ScheduledFuture<*>).cancel(false)
            }
        }
    }
}
