/*
 * Writes the JSON not-implemented response to a Writer.
 */
package fleet.dock.impl

import fleet.util.serialization.defaultJson
import java.io.Writer
import kotlinx.coroutines.runInterruptible

suspend fun Writer.writeUrlNotImplemented() {
  runInterruptible {
    // Consent is always false here, unlike writePostInstallationStatus.
    append(defaultJson.encodeToString(HandleUrlNotImplementedResponse.serializer(), HandleUrlNotImplementedResponse(false)))
  }
}
