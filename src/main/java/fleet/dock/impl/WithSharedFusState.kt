/*
 * Runs a body with a new nullable Boolean state flow that starts as null, and passes the flow to
 * the body directly.
 */
package fleet.dock.impl

import fleet.dock.api.DockContextElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

suspend fun withFusAllowedStateFlow(
  key: DockContextElement.Key<MutableStateFlow<Boolean?>>,
  body: suspend CoroutineScope.(currentState: MutableStateFlow<Boolean?>) -> Unit): Unit = coroutineScope {
  val sharedFusAllowedState = MutableStateFlow<Boolean?>(null)
  // Also installs the same flow in the coroutine context under the given key, so code deeper in
  // the body can look it up.
  withContext(DockContextElement(key, sharedFusAllowedState)) {
    body(sharedFusAllowedState)
  }

}
