/*
 * Builds a DockPaths lookup that maps path keys to values taken from the distribution layout, the
 * user home directory, the logs directory passed in and property overrides. Callers read values
 * through getPath. The config and caches directories are each resolved once and shared by a
 * String-valued common key and a Path-valued deprecated key. The same file resolves the config,
 * caches and logs directories from a property or a platform default, finds a backend executable
 * under a custom directory, and derives the Toolbox marker path.
 */
package fleet.dock.impl

import fleet.dock.api.DockPath
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.FleetBootstrap
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.DockPathKeys
import fleet.preferences.FleetFromSourcesPaths
import fleet.preferences.fleetProperty
import fleet.reporting.shared.tracing.span
import fleet.util.Os
import fleet.util.logging.KLoggers
import org.jetbrains.annotations.VisibleForTesting

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.path.listDirectoryEntries

fun dockPaths(distributionLayout: FleetDistributionLayout,
              logsDirectoryPath: Path,
              productName: String): DockPaths =
  span("DockPaths") {
    object : DockPaths {
      /**
       * lazyOf entries are computed while the map is built, so layout lookups happen at
       * construction. lazy entries run on the first getPath for their key and then keep the
       * result.
       */
      val map = buildMap<DockPath<*>, Lazy<Any?>> {
        put(DockPathKeys.fleetCfgPath, lazyOf(distributionLayout.appDirectory()?.resolve("$productName.cfg")))
        put(DockPathKeys.bundledCodeCachePath, lazyOf(distributionLayout.bundledCodeCacheDirectory()))
        put(DockPathKeys.defaultShipDescriptorPath, lazyOf(distributionLayout.bootstrapDirectory().resolve("ship.json")))
        put(DockPathKeys.defaultBundlesDescriptorsPath, lazyOf(distributionLayout.bootstrapDirectory().resolve("bundles.json")))
        put(DockPathKeys.launcherPath, lazyOf(distributionLayout.launcherFile()))
        put(DockPathKeys.printEnvPath, lazyOf(distributionLayout.printenvFile()))
        val userHome = UserHome.getUserHome()
        // Both the String key and the deprecated Path key read this one Lazy, so they always agree
        // and the directory is resolved at most once.
        val configPath = lazy { getConfigDirectoryPath(userHome, productName) }
        put(CommonDockPathKeys.configPath, lazy { configPath.value.toString() })
        put(DockPathKeys.configPathDeprecated, configPath)
        put(CommonDockPathKeys.logsPath, lazyOf(logsDirectoryPath.toString()))
        put(DockPathKeys.logsPathDeprecated, lazyOf(logsDirectoryPath))
        val cachesPath = lazy { getCachesDirectoryPath(userHome, productName) }
        put(CommonDockPathKeys.cachesPath, lazy { cachesPath.value.toString() })
        put(DockPathKeys.cachesPathDeprecated, cachesPath)
        // Derived from the caches directory, so a caches path of /c gives
        // /c/downloaded-code-cache.
        put(DockPathKeys.codeCachePath, lazy { cachesPath.value.resolve("downloaded-code-cache") })
        put(DockPathKeys.heapDumpPath, lazy { cachesPath.value.resolve("heapDumps") })
        // If the backend property is set but no executable is found, the error is thrown on the
        // first getPath for this key, not when the map is built.
        put(DockPathKeys.bundledIntelliJPath, lazy { fleetBackendFromCustomLocationOrNull() })
        put(DockPathKeys.userHomePathDeprecated, lazyOf(userHome))
        put(CommonDockPathKeys.userHomePath, lazyOf(userHome.toString()))
        put(DockPathKeys.keymapPath, lazyOf(distributionLayout.keymapFile()))
        put(CommonDockPathKeys.fontPaths, lazy { DockFontPaths.listFonts() })
      }

      /**
       * The unchecked cast assumes each key was stored with a value of its declared type. A key
       * missing from the map returns null.
       */
      @Suppress("UNCHECKED_CAST")
      override fun <T : Any> getPath(key: DockPath<T>): T? =
        map[key]?.value as T?
    }
  }

/**
 * Throws IllegalArgumentException when no config path is set. For example, /home/u/.fleet becomes
 * /home/u/.fleet/localStorage as an absolute, normalized path.
 */
fun DockPaths.localStoragePath(): Path =
  Paths.get(requireNotNull(getPath(CommonDockPathKeys.configPath)),
            "localStorage")
    .toAbsolutePath().normalize()

@VisibleForTesting
internal fun getConfigDirectoryPath(userHome: Path, productName: String): Path =
  fleetProperty("fleet.config.path")?.let(Paths::get)?.toAbsolutePath()?.normalize()
  ?: FleetBootstrap.defaultConfigDirectoryPath(
    userHome,
    productName,
  )

@VisibleForTesting
internal fun getCachesDirectoryPath(userHome: Path, productName: String): Path =
  fleetProperty("fleet.caches.path")?.let(Paths::get)?.toAbsolutePath()?.normalize()
  ?: FleetBootstrap.platformPath(
    userHome,
    productName,

    "Caches",
    "LOCALAPPDATA",
    "",
    "XDG_CACHE_HOME",
    ".cache",
    "",
  )

@VisibleForTesting
internal fun getLogsDirectoryPath(userHome: Path, productName: String): Path =
  fleetProperty("fleet.log.path")?.let(Paths::get)?.toAbsolutePath()?.normalize()
  ?: FleetBootstrap.platformPath(
    userHome,
    productName,

    "Logs",
    "LOCALAPPDATA",
    "log",
    "XDG_CACHE_HOME",
    ".cache",
    "log",
  )

internal fun fleetBackendFromCustomLocationOrNull(): Path? {
  // Returns null, with no logging, when the property is unset.
  val customLocation = fleetProperty("fleet.backend.directoryPath") ?: return null
  WithDockPaths.logger.info { "Looking for a Fleet Backend executable under the specified custom location '$customLocation'..." }

  // The custom location is first tried as the backend directory itself. single() throws if zero or
  // several FleetBackend* entries match.
  val customLocationPath = Path.of(customLocation)
  // Falls back to the single FleetBackend* entry inside the custom location.
  val executable =
    backendExecutablePath(customLocationPath).takeIf(Files::exists)
    ?: backendExecutablePath(customLocationPath.listDirectoryEntries("FleetBackend*").single()).takeIf(Files::exists)
    ?: error("No Fleet Backend executable found under the specified custom location '$customLocationPath'")
  WithDockPaths.logger.info { "Using Fleet Backend executable inside the specified custom location '$executable'" }

  return executable
}

/**
 * Builds the OS-specific executable path under the directory. Any other OS type throws.
 */
private fun backendExecutablePath(backendDirectory: Path): Path =
  when (Os.INSTANCE.type) {
    Os.Type.Linux -> backendDirectory.resolve("bin/fleet_backend.sh")
    Os.Type.Windows -> backendDirectory.resolve("bin/fleet_backend64.exe")
    Os.Type.MacOS -> backendDirectory.resolve("Contents/MacOS/fleet_backend")
    else -> error("Unknown OS")
  }

/**
 * Path of the marker file that tells whether we were installed via Toolbox.
 */
val FleetDistributionLayout.installedViaToolboxPath: Path?
  get() {
    val filename = "installed-via-toolbox"
    val installDir = installationDirectory()
    // Running from sources is checked first, so it yields null even when an installation directory
    // exists. On macOS the marker sits under Contents.
    return when {
      FleetFromSourcesPaths.isRunningFromSources() -> null
      installDir == null -> null
      Os.INSTANCE.isMac() -> installDir.resolve("Contents").resolve(filename)
      else -> installDir.resolve(filename)
    }
  }

/**
 * Holder object that only supplies the logger used by fleetBackendFromCustomLocationOrNull.
 */
private object WithDockPaths {
  val logger = KLoggers.logger(WithDockPaths::class)
}
