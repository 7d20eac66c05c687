/*
 * Writes a JSON response whose shutdown-consent flag follows the post-installation type.
 */
package fleet.dock.impl

import fleet.dock.connectors.PostInstallationType
import fleet.util.serialization.defaultJson
import java.io.Writer
import kotlinx.coroutines.runInterruptible

suspend fun Writer.writePostInstallationStatus(runMode: RunMode) {
  runInterruptible {
    // Shutdown is only consented to when post-installation is optional
    val consentToShutdown = when ((runMode as RunMode.PostInstallation).type) {
      PostInstallationType.Optional -> true
      PostInstallationType.Required -> false
    }
    // Reuses the not-implemented response type to carry the consent flag.
    append(defaultJson.encodeToString(HandleUrlNotImplementedResponse.serializer(), HandleUrlNotImplementedResponse(consentToShutdown)))
  }
}
