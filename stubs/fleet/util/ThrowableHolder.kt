// Stand-in for fleet.util.ThrowableHolder: a throwable in a form that can be sent as JSON.
package fleet.util

import kotlinx.serialization.Serializable

@Serializable
data class ThrowableHolder(
  val message: String?,
  val className: String,
  val stackTrace: List<String>?,
  val cause: ThrowableHolder?,
  val suppressed: List<ThrowableHolder>,
)
