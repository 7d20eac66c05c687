/*
 * Adapts a body that takes an exclusivity result into the step run once the host and port are
 * known. Running that step runs the body and then ends with ExitImmediately.
 */
package fleet.dock.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

private suspend fun CoroutineScope.exitAfterSuccessfulBody(
  body: suspend CoroutineScope.(exclusive: ExclusivityResult) -> Unit,
  hostAndPort: Deferred<Pair<String, Int>>,
): LoopStep.ExitImmediately {
  // The body always gets SUCCESS here, and the step returns only after the body completes.
  body(ExclusivityResult.SUCCESS)
  return LoopStep.ExitImmediately
}

internal fun exclusivityUse(
  body: suspend CoroutineScope.(exclusive: ExclusivityResult) -> Unit,
): suspend CoroutineScope.(Deferred<Pair<String, Int>>) -> LoopStep.ExitImmediately = { hostAndPort ->
  exitAfterSuccessfulBody(body, hostAndPort)
}
