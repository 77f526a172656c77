package futures

import androidx.concurrent.futures.CallbackToFutureAdapter

typealias Completer = CallbackToFutureAdapter.Completer<Any?>

typealias FutureResolver = CallbackToFutureAdapter.Resolver<Any?>
