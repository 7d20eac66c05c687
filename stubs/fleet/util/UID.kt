// Stand-in for fleet.util.UID: an identifier kept as its string.
package fleet.util

import kotlinx.serialization.Serializable

@Serializable
data class UID(val id: String) {
  companion object {
    fun fromString(s: String): UID = UID(s)
  }
}
