// Stand-in for fleet.util.async handles: a resource kept open in the background until its job is cancelled.
package fleet.util.async

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class Handle<T>(val job: Job, val value: Deferred<T>)

/** Handles started here live as children of [scope]. */
class HandleScope(scope: CoroutineScope) : CoroutineScope by scope {
  /** [body] hands the value to `cc`, which keeps it until the handle's job is cancelled. */
  fun <T> handle(body: suspend CoroutineScope.(cc: suspend (T) -> Consumed) -> Unit): Handle<T> {
    val value = CompletableDeferred<T>()
    val job = launch {
      // A failure ends this handle only; it reaches whoever awaits the value.
      try {
        coroutineScope { body { value.complete(it); awaitCancellation() } }
      }
      catch (e: Throwable) {
        value.completeExceptionally(e)
        if (e is CancellationException) throw e
      }
    }
    job.invokeOnCompletion { value.completeExceptionally(it ?: CancellationException("Handle released")) }
    return Handle(job, value)
  }
}
