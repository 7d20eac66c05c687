package fleet.dock.impl.region

import fleet.multiplatform.shims.AtomicRef
import fleet.util.incrementAndGet

internal class Limiter(val limit: Long) {

  /**
   * Counts every report call, suppressed ones included; only reset lowers it.
   */
  private val reported = AtomicRef(0)

  // Runs the reporter only for the first `limit` reports since the last reset.
  fun report(reporter: () -> Unit) {
    if (reported.incrementAndGet() <= limit)
      reporter()
  }

  fun reset() {
    reported.set(0)
  }
}
