// Stand-in for fleet.util.async resources: a value that lives while its consumer runs and is released when the consumer returns.
package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import fleet.reporting.shared.tracing.spannedScope
import kotlin.coroutines.CoroutineContext

/** What a resource's consumer returns: proof that the value was handed on. */
object Consumed

fun interface Resource<out T> {
  suspend fun create(consumer: suspend (T) -> Consumed): Consumed

  /** Runs [body] with the value, then releases it. */
  suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R = coroutineScope {
    var result: Result<R>? = null
    create { value ->
      result = runCatching { coroutineScope { body(value) } }
      Consumed
    }
    result!!.getOrThrow()
  }
}

fun <T> resource(body: suspend CoroutineScope.(cc: suspend (T) -> Consumed) -> Consumed): Resource<T> =
  Resource { consumer -> coroutineScope { body(consumer) } }

/** Runs [body] while this job runs, then cancels the job. */
suspend fun <R> Job.use(body: suspend CoroutineScope.(Job) -> R): R =
  try {
    coroutineScope { body(this@use) }
  }
  finally {
    withContext(NonCancellable) { cancelAndJoin() }
  }

fun <T> Resource<T>.onContext(context: CoroutineContext): Resource<T> =
  Resource { consumer -> withContext(context) { create(consumer) } }

@JvmName("onContextOf")
fun <T> onContext(resource: Resource<T>, context: CoroutineContext): Resource<T> = resource.onContext(context)

fun <T> span(resource: Resource<T>, name: String): Resource<T> =
  Resource { consumer -> spannedScope(name) { resource.create(consumer) } }

/** Starts the resource in the background and hands on at once a [Deferred] of its value. */
fun <T> Resource<T>.async(): Resource<Deferred<T>> = resource { cc ->
  val value = CompletableDeferred<T>()
  val job = launch {
    try {
      use { value.complete(it); awaitCancellation() }
    }
    catch (e: Throwable) {
      value.completeExceptionally(e)
      throw e
    }
  }
  job.use { cc(value) }
}
