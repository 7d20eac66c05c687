/*
 * Implements FleetDebugProbes by delegating to the kotlinx-coroutines debug probes, with install
 * and uninstall switching them on and off. The tree dump always turns on both deduplication and
 * collapsing of trivial branches.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fleet.dock.impl.coroutines

import java.io.PrintStream

import kotlinx.coroutines.Job
import kotlinx.coroutines.debug.internal.AgentInstallationType
import kotlinx.coroutines.debug.internal.DebugProbesImpl

internal object FleetDebugProbesImpl : FleetDebugProbes {
  fun install() {
    // The flag is set before DebugProbesImpl.install() so that install sees it.
    AgentInstallationType.isInstalledStatically = true
    DebugProbesImpl.install()
  }

  fun uninstall() {
    DebugProbesImpl.uninstall()
  }

  override fun dumpCoroutines(out: PrintStream) {
    DebugProbesImpl.dumpCoroutines(out)
  }

  override fun jobToString(job: Job): String = DebugProbesImpl.hierarchyToString(job)

  override fun dumpCoroutinesTree(scope: Job?, out: Appendable) {
    printCoroutinesTree(
      scope,
      out,
      deduplicateTrees = true,
      collapseTrivialBranches = true,
    )
  }
}
