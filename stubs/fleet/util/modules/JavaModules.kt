// Stand-in for fleet.util.modules.JavaModules: applies java-launcher style --add-opens/--add-exports options to a module layer.
package fleet.util.modules

object JavaModules {
  /**
   * Options read `--add-opens=source/package=target` (or `--add-exports=`); only targets found in [layer] are
   * touched. Uses java.base's jdk.internal.module.Modules, so the JVM must run with
   * `--add-exports=java.base/jdk.internal.module=ALL-UNNAMED` when a target is present.
   */
  fun openAndExportModules(layer: ModuleLayer, options: List<String>) {
    for (option in options) {
      val (kind, spec) = option.removePrefix("--").split("=", limit = 2)
      val (sourceAndPackage, targetName) = spec.split("=")
      val (sourceName, packageName) = sourceAndPackage.split("/")
      val target = layer.findModule(targetName).orElse(null) ?: continue
      val source = layer.findModule(sourceName).orElseThrow { IllegalArgumentException("No module $sourceName for $option") }
      val method = when (kind) {
        "add-opens" -> "addOpens"
        "add-exports" -> "addExports"
        else -> throw IllegalArgumentException("Unknown option $option")
      }
      Class.forName("jdk.internal.module.Modules")
        .getMethod(method, Module::class.java, String::class.java, Module::class.java)
        .invoke(null, source, packageName, target)
    }
  }
}
