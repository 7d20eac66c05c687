/*
 * Starts the dock HTTP API once the ship scope and recent ships are available. It writes the
 * server's actual address and CSRF token to files, then hands the address to the exclusivity
 * holder while the server stays open. exclusivityResourceFactory fixes every setting up front and
 * returns a function that needs only the holder. The server is closed by use when the holder
 * returns or throws.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalShipDescriptor
import fleet.net.HttpClientApi
import fleet.net.generateSecret
import fleet.util.async.Consumed

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

private suspend fun CoroutineScope.serveDockHttpApi(
  exclusivityHolder: suspend (Pair<String, Int>) -> Consumed,
  shipScopeDeferred: Deferred<ShipScope>,
  recentShipsDeferred: Deferred<RecentShips>,
  host: String,
  port: Int,
  localShipDescriptor: LocalShipDescriptor,
  httpClientApi: HttpClientApi,
  localStorage: LocalStorage,
  dockPaths: DockPaths,
  dockExit: DockExit,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  addressFile: Path,
  csrfTokenFile: Path,
): Consumed {
  val shipScope = shipScopeDeferred.await()
  val recentShips = recentShipsDeferred.await()
  // A fresh secret on each start is passed in as the CSRF token; the token written out is read
  // back from the server.
  val secret = generateSecret()
  return dockHttpApi(
    host = host,
    port = port,
    shipScope = shipScope,
    localShipDescriptor = localShipDescriptor,
    recentShips = recentShips,
    httpClient = httpClientApi,
    csrfToken = secret,
    localStorage = localStorage,
    dockPaths = dockPaths,
    dockExit = dockExit,
    runMode = runMode,
    protocolHandler = protocolHandler
  ).use { dockHttp ->
    val realHost = dockHttp.realHost
    val realPort = dockHttp.realPort
    val csrfToken = dockHttp.csrfToken
    // The address comes from the server's reported host and port, not the requested ones.
    val address = "$realHost:$realPort"
    println("Dock HTTP Api listening to $address")
    Exclusivity.log.info("Dock HTTP Api listening to $address")
    // Both files are written before the holder is called, so they describe a server that is
    // already listening; the interruptible writes run on the IO dispatcher.
    runInterruptible(Dispatchers.IO) {
      Files.writeString(addressFile, "$address\n")
      Files.writeString(csrfTokenFile, csrfToken)
    }
    // Suspends for as long as the holder runs; its Consumed result is returned after the server
    // closes.
    exclusivityHolder(realHost to realPort)
  }
}

/**
 * The exclusive HTTP API as a resource of the address it listens to.
 */
internal fun exclusivityResourceFactory(
  shipScopeDeferred: Deferred<ShipScope>,
  recentShipsDeferred: Deferred<RecentShips>,
  host: String,
  port: Int,
  localShipDescriptor: LocalShipDescriptor,
  httpClientApi: HttpClientApi,
  localStorage: LocalStorage,
  dockPaths: DockPaths,
  dockExit: DockExit,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  addressFile: Path,
  csrfTokenFile: Path,
): suspend CoroutineScope.(suspend (Pair<String, Int>) -> Consumed) -> Consumed = { cc ->
  serveDockHttpApi(cc, shipScopeDeferred, recentShipsDeferred, host, port, localShipDescriptor, httpClientApi, localStorage,
                   dockPaths, dockExit, runMode, protocolHandler, addressFile, csrfTokenFile)
}
