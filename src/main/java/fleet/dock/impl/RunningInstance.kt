/*
 * Holds the address and token of a running instance.
 */
package fleet.dock.impl

internal data class RunningInstance(
  val address: String,
  val token: String,
)
