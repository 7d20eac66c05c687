// Stand-in for the coroutine helpers of fleet.util.async.
package fleet.util.async

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Like runCatching, but a cancellation is rethrown. */
inline fun <T> catching(body: () -> T): Result<T> =
  try {
    Result.success(body())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

/** Reduces the latest value of each flow that has emitted; an empty list gives [initial]. */
fun <T, R> combineReduce(flows: List<Flow<T>>, initial: R, reduce: (R, T) -> R): Flow<R> = channelFlow {
  val latest = arrayOfNulls<Any?>(flows.size)
  val emitted = BooleanArray(flows.size)
  val mutex = Mutex()
  send(initial)
  flows.forEachIndexed { index, flow ->
    launch {
      flow.collect { value ->
        mutex.withLock {
          latest[index] = value
          emitted[index] = true
          @Suppress("UNCHECKED_CAST")
          send(latest.indices.filter { emitted[it] }.fold(initial) { acc, i -> reduce(acc, latest[i] as T) })
        }
      }
    }
  }
}

suspend fun <T : Any> Flow<T?>.firstNotNull(): T = filterNotNull().first()

fun interface DelayStrategy {
  fun delayMs(attempt: Int): Long

  companion object {
    fun exponential(initialMs: Long, maxMs: Long): DelayStrategy =
      DelayStrategy { attempt -> (initialMs shl attempt.coerceAtMost(30)).coerceAtMost(maxMs) }
  }
}

/** Runs [body] until it gives a value, waiting as [strategy] says between attempts; failures count as no value. */
suspend fun <T : Any> spin(strategy: DelayStrategy, body: suspend (attempt: Int) -> T?): T {
  var attempt = 0
  while (true) {
    catching { body(attempt) }.getOrNull()?.let { return it }
    delay(strategy.delayMs(attempt++))
  }
}

/** Runs [body] with a supervisor scope whose children are cancelled when [body] returns. */
suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope {
  val supervisor = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job))
  try {
    body(supervisor)
  }
  finally {
    supervisor.cancel()
  }
}
