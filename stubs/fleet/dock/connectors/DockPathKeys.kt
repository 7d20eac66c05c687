// Stand-in for fleet.dock.connectors: the keys of the dock's paths.
package fleet.dock.connectors

import fleet.dock.api.DockPath
import java.nio.file.Path

object DockPathKeys {
  val fleetCfgPath = DockPath<Path>("fleetCfgPath")
  val bundledCodeCachePath = DockPath<Path>("bundledCodeCachePath")
  val codeCachePath = DockPath<Path>("codeCachePath")
  val defaultShipDescriptorPath = DockPath<Path>("defaultShipDescriptorPath")
  val defaultBundlesDescriptorsPath = DockPath<Path>("defaultBundlesDescriptorsPath")
  val launcherPath = DockPath<Path>("launcherPath")
  val printEnvPath = DockPath<Path>("printEnvPath")
  val configPathDeprecated = DockPath<Path>("configPathDeprecated")
  val logsPathDeprecated = DockPath<Path>("logsPathDeprecated")
  val cachesPathDeprecated = DockPath<Path>("cachesPathDeprecated")
  val heapDumpPath = DockPath<Path>("heapDumpPath")
  val bundledIntelliJPath = DockPath<Path>("bundledIntelliJPath")
  val userHomePathDeprecated = DockPath<Path>("userHomePathDeprecated")
  val keymapPath = DockPath<Path>("keymapPath")
}

object CommonDockPathKeys {
  val configPath = DockPath<String>("configPath")
  val logsPath = DockPath<String>("logsPath")
  val cachesPath = DockPath<String>("cachesPath")
  val userHomePath = DockPath<String>("userHomePath")
  val fontPaths = DockPath<List<String>>("fontPaths")
}
