// Stand-in for fleet.dock.bootstrap.FleetDistributionLayout: the places inside a distribution, all under one layout folder.
package fleet.dock.bootstrap

import java.nio.file.Path

class FleetDistributionLayout(private val root: Path) {
  fun installationDirectory(): Path? = root
  fun appDirectory(): Path? = root
  fun bundledCodeCacheDirectory(): Path = root.resolve("codeCache")
  fun bootstrapDirectory(): Path = root.resolve("bootstrap")
  fun launcherFile(): Path = root.resolve("bin").resolve("launcher")
  fun printenvFile(): Path = root.resolve("bin").resolve("printenv")
  fun keymapFile(): Path = root.resolve("keymap.json")
}
