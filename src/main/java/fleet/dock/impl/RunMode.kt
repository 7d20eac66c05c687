/*
 * Turns command-line arguments into a serializable run mode picked by the first argument, and
 * reads named flag values from an argument list.
 */
package fleet.dock.impl

import fleet.dock.connectors.PostInstallationType
import kotlinx.serialization.Serializable

@Serializable
sealed class RunMode {
  companion object {
    /**
     * Parses the run mode from command line arguments
     */
    fun parseFrom(args: Array<String>): RunMode {
      // Only the first argument picks the mode; an empty array or any unknown word gives Default.
      return when (args.firstOrNull()) {
        "post-installation" -> RunMode.PostInstallation(type = PostInstallationType.Required, caller = Caller.parseFrom(args))
        "post-installation-optional" -> RunMode.PostInstallation(type = PostInstallationType.Optional, caller = Caller.parseFrom(args))
        "pre-uninstallation" -> RunMode.PreUninstallation
        else -> RunMode.Default
      }
    }
  }

  data object Default : RunMode()

  data class PostInstallation(val type: PostInstallationType, val caller: Caller) : RunMode()

  data object PreUninstallation : RunMode()
}

private const val CALLER_FLAG: String = "--caller"

internal fun List<String>.readFlag(flagName: String): String? {
  // Partial windows pair each item with its successor; a trailing bare flag gets null and is
  // dropped. The last match wins: [--caller, a, --caller=b] gives b.
  return windowed(2, 1, true)
    .mapNotNull { window ->
      val flag = window.first()
      when {
        flag == flagName -> window.getOrNull(1)
        flag.startsWith("${flagName}=") -> flag.split("=", limit = 2).getOrNull(1)
        else -> null
      }
    }
    .lastOrNull()
}
