/*
 * Turns a JSON string literal, quotes and escapes included, into plain text.
 */
package fleet.dock.impl

import fleet.util.serialization.defaultJson

internal fun decodeJsonString(json: String): String {
  return defaultJson.decodeFromString<String>(json)
}
