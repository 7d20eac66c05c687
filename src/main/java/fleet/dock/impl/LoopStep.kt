/*
 * Next action for a loop: run the body and exit, retry, or exit immediately.
 */
package fleet.dock.impl

sealed interface LoopStep {
  data class InvokeBodyAndExit(val exclusivityResult: ExclusivityResult) : LoopStep

  data class Retry(val retryPolicyOverride: RetryPolicy? = null) : LoopStep
  data object ExitImmediately : LoopStep
}
