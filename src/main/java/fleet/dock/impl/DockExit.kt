/*
 * Runs a body with a handle for choosing the process exit code, then suspends until a code is set
 * and returns it.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun withDockExit(name: String, body: suspend CoroutineScope.(DockExit) -> Unit): Int {
  val completion = CompletableDeferred<Int>()
  // Shutdown supplies 0, and only the first completion counts, so whichever of quit or JVM
  // shutdown comes first wins.
  val shutdownHook = Thread({ completion.complete(0) }, name)
  Runtime.getRuntime().addShutdownHook(shutdownHook)
  val shutdown = object : DockExit {
    override fun quit(exitCode: Int) {
      completion.complete(exitCode)
    }

    override suspend fun join() {
      completion.join()
    }
  }
  coroutineScope {
    body(shutdown)
  }
  return completion.await()
}
