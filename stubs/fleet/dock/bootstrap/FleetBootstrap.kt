// Stand-in for fleet.dock.bootstrap: per-OS user folders computed from the given home, product and names, the user's home, and the dock's logger name.
package fleet.dock.bootstrap

import fleet.util.Os
import java.nio.file.Path

object FleetBootstrap {
  fun defaultConfigDirectoryPath(userHome: Path, productName: String): Path =
    platformPath(userHome, productName, "Application Support", "APPDATA", "", "XDG_CONFIG_HOME", ".config", "")

  /**
   * macOS: `~/Library/<macDir>/<product>`; Windows: `%<winEnv>%/<product>/<winSuffix>`;
   * others: `$<xdgEnv>` (or `~/<xdgDefault>`) `/<product>/<linuxSuffix>`.
   */
  fun platformPath(
    userHome: Path,
    productName: String,
    macDir: String,
    winEnv: String,
    winSuffix: String,
    xdgEnv: String,
    xdgDefault: String,
    linuxSuffix: String,
  ): Path = when {
    Os.INSTANCE.isMac() -> userHome.resolve("Library").resolve(macDir).resolve(productName)
    Os.INSTANCE.isWindows() -> Path.of(System.getenv(winEnv) ?: error("$winEnv is not set")).resolve(productName).resolve(winSuffix)
    else -> (System.getenv(xdgEnv)?.takeIf { it.isNotEmpty() }?.let(Path::of) ?: userHome.resolve(xdgDefault)).resolve(productName).resolve(linuxSuffix)
  }
}

object UserHome {
  fun getUserHome(): Path = Path.of(System.getProperty("user.home"))
}

/** Names the dock's main logger. */
class Dock
