package fleet.dock.impl

import kotlinx.serialization.Serializable

/**
 * [env] is the set of environment variables.
 * [proxy] is the set of proxy values, if any.
 */
@Serializable
data class ShellEnv(
  val env: Map<String, String>,
  val proxy: Map<String, String?>?,
)
