package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.ShipScope
import fleet.util.async.onContext
import fleet.util.async.resource
import fleet.util.async.span
import fleet.util.async.use
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

fun shipTracker(shipScope: ShipScope, timeout: Long = 0, firstShipWaitMs: Long = 0) = onContext(
  span(
    resource { cc ->
    val windowClosed = Job()
    launch {
      val waitForFirstShip = launch { delay(firstShipWaitMs) }
      // Completes once no ships have been running for `timeout` and the first-ship grace period is over;
      // a new ship arriving cancels the pending wait.
      shipScope.ships.collectLatest { ships ->
        if (ships.isEmpty()) {
          delay(timeout)
          // A ship arriving cancels this timer, so join then returns at once and the grace period
          // only holds back closing before any ship appears.
          waitForFirstShip.join()
          windowClosed.complete()
        }
        else {
          // The cancel is permanent, so later empty lists wait for the timeout alone.
          waitForFirstShip.cancel()
        }
      }
    }.use {
      cc(object : ShipTracker {
        override val lastShipClosed: Job = windowClosed
      })
    }
  }, "withWatchDog"),
  CoroutineName("WindowTracker")
)

suspend fun withShipTracker(shipScope: ShipScope, dockExit: DockExit, timeout: Long = 0, firstShipWaitMs: Long = 0, body: suspend CoroutineScope.() -> Unit) {
  shipTracker(shipScope, timeout, firstShipWaitMs).use {
    launch {
      it.lastShipClosed.join()
      // Quits with exit code 0 once the tracker reports the window closed.
      dockExit.quit(exitCode = 0)
    }.use {
      body()
    }
  }
}

interface ShipTracker {
  /** Completes once no ship has run for the timeout. */
  val lastShipClosed: Job
}
