package intents

import com.google.android.gms.tasks.TaskCompletionSource

/**
 * Holds the [taskSource] whose task finishes when the work it stands for is done.
 */
class TaskHolder {
    @JvmField
    val taskSource = TaskCompletionSource<Any?>()
}
