/*
 * FleetUrlHandler calls handle only after accepts returns true. runExclusiveDock calls handle
 * directly on its start-up URL.
 */
package fleet.dock.impl

import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import kotlinx.coroutines.CoroutineScope

/**
 * Opens what a protocol URL asks for.
 */
interface FleetProtocolHandler {
  fun accepts(url: String): Boolean

  suspend fun handle(
    urlString: String,
    shipScope: ShipScope,
    recentShips: RecentShips,
    httpClient: HttpClientApi,
    defaultShipDescriptor: ShipDescriptor,
    emptyArgsFallback: (suspend CoroutineScope.() -> Unit)?,
  )
}
