// Stand-in for fleet.dock.api: the dock's exit, paths, local storage and context elements.
package fleet.dock.api

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface DockExit {
  fun quit(exitCode: Int)
  suspend fun join()
}

data class DockPath<T : Any>(val name: String)

interface DockPaths {
  fun <T : Any> getPath(key: DockPath<T>): T?
}

data class LocalStorageKey(val key: String, val version: String)

interface LocalStorage {
  fun get(key: LocalStorageKey): ByteArray?
  fun put(key: LocalStorageKey, value: ByteArray)
  fun remove(key: LocalStorageKey): ByteArray?

  companion object
}

class DockContextElement<T>(key: Key<T>, val value: T) : AbstractCoroutineContextElement(key) {
  class Key<T>(val name: String) : CoroutineContext.Key<DockContextElement<T>>
}

val localStorageContextKey: DockContextElement.Key<LocalStorage> = DockContextElement.Key("LocalStorage")
val dockPathsContextKey: DockContextElement.Key<DockPaths> = DockContextElement.Key("DockPaths")
val shipScopeContextKey: DockContextElement.Key<ShipScope> = DockContextElement.Key("ShipScope")
val recentShipsContextKey: DockContextElement.Key<RecentShips> = DockContextElement.Key("RecentShips")

fun LocalStorage.asContextElement(): CoroutineContext = DockContextElement(localStorageContextKey, this)
fun DockPaths.asContextElement(): CoroutineContext = DockContextElement(dockPathsContextKey, this)
fun ShipScope.asContextElement(): CoroutineContext = DockContextElement(shipScopeContextKey, this)
fun RecentShips.asContextElement(): CoroutineContext = DockContextElement(recentShipsContextKey, this)
