// Stand-in for fleet.util.serialization: the shared kotlinx-serialization Json settings.
package fleet.util.serialization

import kotlinx.serialization.json.Json

@JvmField
val DefaultJson: Json = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
}

@JvmField
val defaultJson: Json = DefaultJson
