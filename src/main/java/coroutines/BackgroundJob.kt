package coroutines

typealias BackgroundJob = kotlinx.coroutines.Job
