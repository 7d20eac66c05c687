// Stand-in for fleet.modules.jvm: layers as a java.lang.ModuleLayer plus the class loader holding their code, services found with ServiceLoader.
package fleet.modules.jvm

import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import java.lang.module.Configuration
import java.lang.module.ModuleFinder
import java.net.URL
import java.net.URLClassLoader
import java.util.Collections
import java.util.Enumeration
import java.util.ServiceLoader
import kotlin.reflect.KClass

class JvmFleetModuleLayer(val layer: ModuleLayer, val classLoader: ClassLoader) : FleetModuleLayer {
  override fun <T : Any> findServices(serviceClass: KClass<T>, requestor: KClass<*>): List<T> =
    ServiceLoader.load(serviceClass.java, classLoader).toList()
}

/** Loads modules (folders of classes and resources) with a URLClassLoader whose parent is the parent layers' loader. */
object JvmFleetModuleLayerLoader : FleetModuleLayerLoader {
  override fun moduleLayer(layers: List<FleetModuleLayer>, modules: Set<FleetModuleInfo>): FleetModuleLayer {
    val parents = layers.map { it as JvmFleetModuleLayer }
    val parentLoader = parents.singleOrNull()?.classLoader ?: ParentsClassLoader(parents.map { it.classLoader })
    val loader = URLClassLoader(modules.map { it.path.toUri().toURL() }.toTypedArray(), parentLoader)
    // The modules are plain folders, so they load as unnamed-module code; the java layer holds no named module.
    val configuration = Configuration.resolve(ModuleFinder.of(), parents.map { it.layer.configuration() }, ModuleFinder.of(), emptySet())
    return JvmFleetModuleLayer(ModuleLayer.defineModules(configuration, parents.map { it.layer }) { loader }.layer(), loader)
  }
}

/** Delegates to each parent loader in turn. */
private class ParentsClassLoader(private val parents: List<ClassLoader>) : ClassLoader(null) {
  override fun findClass(name: String): Class<*> =
    parents.firstNotNullOfOrNull { runCatching { it.loadClass(name) }.getOrNull() } ?: throw ClassNotFoundException(name)

  override fun findResource(name: String): URL? = parents.firstNotNullOfOrNull { it.getResource(name) }

  override fun findResources(name: String): Enumeration<URL> =
    Collections.enumeration(parents.flatMap { it.getResources(name).toList() }.distinct())
}
