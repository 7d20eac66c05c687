/*
 * Per-coroutine snapshot for the tree printer; a null trace prints no frames.
 */
package fleet.dock.impl.coroutines

internal data class DebugInfo(
  val coroutineName: String?,
  val coroutineState: String,
  val lastObservedStackTrace: List<StackTraceElement>?,
)
