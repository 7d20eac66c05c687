package fleet.dock.impl

import kotlin.time.Duration

/**
 * How many passes [withHttpApiExclusively] makes, and whether it waits between them.
 */
sealed class RetryPolicy {
  abstract val times: Int

  data class NoDelay(override val times: Int) : RetryPolicy()

  data class WithDelay(override val times: Int, val delay: Duration) : RetryPolicy()
}
