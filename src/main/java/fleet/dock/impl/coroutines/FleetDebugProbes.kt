/*
 * Coroutine dump operations; output defaults to standard output, and scope defaults to null.
 */
package fleet.dock.impl.coroutines

import java.io.PrintStream

import kotlinx.coroutines.Job

interface FleetDebugProbes {

  fun dumpCoroutines(out: PrintStream = System.out)

  fun jobToString(job: Job): String

  fun dumpCoroutinesTree(scope: Job? = null, out: Appendable = System.out)
}
