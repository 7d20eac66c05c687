/*
 * Runs the body with the exclusivity result carried by an InvokeBodyAndExit step; any other
 * LoopStep fails the cast with ClassCastException.
 */
package fleet.dock.impl

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runExclusiveBody(
  body: suspend CoroutineScope.(exclusive: ExclusivityResult) -> Unit,
  result: LoopStep,
) {
  body((result as LoopStep.InvokeBodyAndExit).exclusivityResult)
}
