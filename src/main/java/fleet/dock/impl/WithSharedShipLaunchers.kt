/*
 * Shares one launcher per descriptor among concurrent callers by reference counting. A map from
 * descriptor to SharedShipLauncher, guarded by one mutex, holds a use count and a handle started
 * in a HandleScope tied to this coroutineScope. Each withShipLauncher call takes or creates the
 * entry, adds one to its count, awaits the handle's launcher and runs its body, then gives the
 * count back. The last user to leave removes the entry and cancels the handle's job, so the next
 * call for that descriptor starts a new one.
 */
package fleet.dock.impl

import fleet.codecache.CodeCache
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLayerSelector
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import fleet.util.async.HandleScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs [body] with launchers shared by descriptor: the ships of one descriptor use one loaded code,
 * which is released when its last user is done.
 */
internal suspend fun withSharedShipLaunchers(
  codeCache: CodeCache,
  apiModuleLayer: FleetModuleLayer,
  moduleLayerLoader: FleetModuleLayerLoader,
  shipLayerSelector: Set<ShipLayerSelector>,
  shipCoroutineContext: CoroutineContext,
  body: suspend CoroutineScope.(SharedShipLaunchers) -> Unit,
) = coroutineScope {
  val handleScope = HandleScope(this)
  val mutex = Mutex()
  val launchers = HashMap<ShipDescriptor, SharedShipLauncher>()
  val sharedShipLaunchers = object : SharedShipLaunchers {
    override suspend fun withShipLauncher(descriptor: ShipDescriptor, body: suspend CoroutineScope.(shipLauncher: ShipLauncher) -> Unit) {
      val handle = mutex.withLock {
        // A handle is created only when the descriptor has no entry; its block runs
        // withShipLauncher and passes the launcher on through cc, while later callers reuse the
        // stored handle.
        val shared = launchers[descriptor] ?: SharedShipLauncher(0, handleScope.handle { cc ->
          withShipLauncher(codeCache, apiModuleLayer, shipLayerSelector, descriptor, moduleLayerLoader, shipCoroutineContext) { cc(it) }
        })
        launchers[descriptor] = shared.copy(refCount = shared.refCount + 1)
        shared.handle
      }
      try {
        coroutineScope { body(handle.value.await()) }
      }
      finally {
        // NonCancellable lets the count be given back even when the caller is cancelled; otherwise
        // the entry would never reach one and its code would stay loaded.
        withContext(NonCancellable) {
          mutex.withLock {
            val shared = launchers.getValue(descriptor)
            // A count of one means this caller is the last user, so the entry goes away instead of
            // dropping to zero.
            if (shared.refCount == 1) {
              launchers.remove(descriptor)
              shared.handle.job.cancel()
            }
            else {
              launchers[descriptor] = shared.copy(refCount = shared.refCount - 1)
            }
          }
        }
      }
    }
  }
  try {
    body(sharedShipLaunchers)
  }
  finally {
    // Cancels handles still running when the body ends, for example ones whose users outlive it,
    // so the coroutineScope can return.
    coroutineContext.cancelChildren()
  }
}
