/*
 * Turns protocol URLs into ship actions. handle parses the URL and picks a route from the
 * authority, or from the path when the authority is the protocol name. A route either joins a
 * remote workspace, opens a local one, or forwards to the supervisor ship's URI handler. openLocal
 * and openRemote check the query parameters in a fixed order and stop at the first case that
 * applies. Failures are logged and swallowed, except a cancellation of an inactive coroutine.
 * Subclasses can override getFocusTimestampMap to pass focus timestamps into local opens.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.WorkspaceServerParams
import fleet.dock.connectors.awaitFrontend
import fleet.dock.connectors.empty
import fleet.dock.connectors.focus
import fleet.dock.connectors.launchShip
import fleet.dock.connectors.recoverShip
import fleet.dock.connectors.supervisorShip
import fleet.dock.connectors.shipDescriptorFromLobby
import fleet.dock.connectors.processOpenLocalWorkspaceRequest
import fleet.dock.connectors.withStartReason
import fleet.net.HttpClientApi
import fleet.rpc.relay.LobbyAddress
import fleet.rpc.relay.productionLobbyAddress
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.util.UID
import fleet.util.async.DelayStrategy
import fleet.util.async.spin
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import io.ktor.http.authority
import io.ktor.http.parseUrl
import io.ktor.util.flattenEntries

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.coroutineScope

open class FleetProtocolHandlerImpl(private val defaultShipType: ShipType, private val supervisorShipType: ShipType, private val dockPaths: DockPaths, private val protocolName: String) : FleetProtocolHandler {
  companion object {
    val logger: KLogger by lazy { KLoggers.logger(FleetProtocolHandlerImpl::class) }
  }

  override fun accepts(url: String): Boolean {
    return url.startsWith("$protocolName://") || url.startsWith("jetbrains://$protocolName")
  }

  override suspend fun handle(
    urlString: String,
    shipScope: ShipScope,
    recentShips: RecentShips,
    httpClient: HttpClientApi,
    defaultShipDescriptor: ShipDescriptor,
    emptyArgsFallback: (suspend CoroutineScope.() -> Unit)?,
  ) {
    logger.info { "Handle: $urlString" }

    try {
      // An unparseable string makes error throw. The catch below logs that, so the caller sees no
      // exception.
      val uri = parseUrl(urlString) ?: error("Unknown command: $urlString")
      // flattenEntries gives one pair per value and toMap keeps the last pair per key. So for
      // "?a=1&a=2", parameters["a"] is "2".
      val parameters = uri.parameters.flattenEntries().toMap()
      when (uri.authority) {
        "join" -> openRemote(shipScope, httpClient, parameters, defaultShipDescriptor, emptyArgsFallback)
        "open" -> openLocal(shipScope, recentShips, dockPaths, httpClient, parameters, defaultShipDescriptor, emptyArgsFallback)
        protocolName -> {
          when (uri.encodedPath) {
            "" -> error("Unknown command: $urlString")
            "/join" -> openRemote(shipScope, httpClient, parameters, defaultShipDescriptor, emptyArgsFallback)
            "/open" -> openLocal(shipScope, recentShips, dockPaths, httpClient, parameters, defaultShipDescriptor, emptyArgsFallback)
            else -> {
              // The first path segment becomes the component and the rest stays a path. For
              // example, "/comp/a/b" gives ("comp", "/a/b") and "/comp" gives ("comp", "/").
              val (component, path) = uri.encodedPath.removePrefix("/").split('/', limit = 2).let {
                it[0] to "/" + it.getOrElse(1) { "" }
              }
              handleInSupervisor(shipScope, defaultShipDescriptor, component, path, parameters)
            }
          }
        }
        else -> handleInSupervisor(shipScope, defaultShipDescriptor, uri.authority, uri.encodedPath, parameters)
      }
    }
    catch (e: Throwable) {
      // The exception is rethrown only if this coroutine itself was cancelled. A
      // CancellationException from inner work while the coroutine is still active is logged like
      // any other failure.
      if (e is CancellationException && !currentCoroutineContext().isActive) throw e
      logger.error(e) { "FleetProtocolHandler failed to handle " + urlString }
    }
  }

  private suspend fun handleInSupervisor(
    shipScope: ShipScope,
    defaultShipDescriptor: ShipDescriptor,
    component: String,
    path: String,
    parameters: Map<String, String>,
  ) {
    // The call awaits the supervisor's deferred result, so handle returns only once the supervisor
    // has finished with the URI.
    shipScope.supervisorShip(defaultShipDescriptor).handleUri(component, path, parameters).await()
  }

  private suspend fun openLocal(
    shipScope: ShipScope,
    recentShips: RecentShips,
    dockPaths: DockPaths,
    httpClient: HttpClientApi,
    parameters: Map<String, String>,
    defaultShipDescriptor: ShipDescriptor,
    callWhenEmptyArgs: (suspend CoroutineScope.() -> Unit)?,
  ) {
    val args = parameters.filterKeys { it.startsWith("arg_") }.values.toList()
    // The nested URL is unwrapped only when that single arg_ value is the sole parameter. The
    // recursive handle call logs its own failures, so an error in the inner URL doesn't reach the
    // outer catch.
    if (parameters.size == 1 && args.size == 1 && accepts(args.first())) { // a single nested protocol URL is unwrapped and handled
      logger.info { "Received a single URL argument `${args}` to ${protocolName}://open. Will unwrap and handle it." }
      return handle(args.first(), shipScope, recentShips, httpClient, defaultShipDescriptor, callWhenEmptyArgs)
    }

    // A blank ship_id counts as absent. An id not found in recentShips.state is logged and
    // dropped, so the request falls through to the later branches.
    val recentShipInfo = parameters["ship_id"]?.takeIf { it.isNotBlank() }?.let { rawShipId ->
      val shipId = ShipId(rawShipId)
      (recentShips.state.value[shipId] ?: run {
        logger.warn { "Unknown ship ID received: $shipId" }
        null
      })?.let { shipId to it }
    }

    val pwd = parameters["pwd"]
    val workspaceName = parameters["workspace_id"]
    // Only the presence of the key matters. "new_workspace=" with an empty value still counts as a
    // new workspace.
    val isNewWorkspace = parameters["new_workspace"] != null

    logger.info { "Open local, args: $args, New workspace? $isNewWorkspace, Recent ship info: ${recentShipInfo ?: "(none)"}" }

    // The branches take precedence in this order: --workspaceOnly, then new_workspace, then a
    // known ship_id, then the empty-args fallback, then the general open request.
    if ("--workspaceOnly" in args) {
      openWorkspaceOnly(shipScope, args, defaultShipDescriptor)
      return
    }

    if (isNewWorkspace) {
      openNewWorkspace(
        shipScope,
        defaultShipDescriptor,
        this@FleetProtocolHandlerImpl.defaultShipType,
        LocalWorkspaceParams(pwd = pwd),
      )
      return
    }

    if (recentShipInfo != null) {
      recoverShip(shipScope, recentShipInfo.first, recentShipInfo.second, withStartReason(TransientShipParameters.empty(), LocalWorkspaceParams.ShipStartReason.Protocol), supervisorShipType, defaultShipDescriptor)
      return
    }

    if (args.isEmpty() && callWhenEmptyArgs != null) {
      // coroutineScope waits for the fallback and any coroutines it launches before openLocal
      // returns.
      return coroutineScope(callWhenEmptyArgs)
    }

    processOpenLocalWorkspaceRequest(
      shipScope,
      recentShips,
      dockPaths,
      LocalWorkspaceParams(null, args, pwd, null, workspaceName),
      withStartReason(TransientShipParameters.empty(), LocalWorkspaceParams.ShipStartReason.Protocol),
      defaultShipDescriptor,
      getFocusTimestampMap(),
      this@FleetProtocolHandlerImpl.defaultShipType,
      supervisorShipType
    )
  }

  /**
   * The default supplies no focus timestamps to processOpenLocalWorkspaceRequest.
   */
  protected open fun getFocusTimestampMap(): Map<ShipId, Long> {
    return emptyMap()
  }

  private suspend fun openRemote(
    shipScope: ShipScope,
    httpClient: HttpClientApi,
    parameters: Map<String, String>,
    defaultShipDescriptor: ShipDescriptor,
    fallback: (suspend CoroutineScope.() -> Unit)?,
  ) {
    logger.info { "Open workspace: $parameters" }

    // A missing or blank workspaceId throws here. handle catches and logs it, and nothing is
    // launched.
    val workspaceId = parameters["workspaceId"]?.let(UID::fromString) ?: error("Required parameter `workspaceId` is missing: $parameters")
    // spaceInstance takes priority over instanceUrl. In the same way, spaceId takes priority over
    // devEnvId on the next line.
    val spaceUrl = parameters["spaceInstance"] ?: parameters["instanceUrl"]
    val spaceId = parameters["spaceId"] ?: parameters["devEnvId"]
    val spaceAuthCode = parameters["authCode"]
    val spaceType = parameters["type"]

    // If a frontend for this workspace is already there, it is just focused and no ship is
    // launched.
    val handle = awaitFrontend(shipScope, workspaceId)
    if (handle != null) {
      return focus(handle)
    }

    // The Space branch needs all three of instance URL, id and auth code. Only type "codecanvas"
    // is handled, by forwarding every parameter to the supervisor's "fleet.codecanvas" component
    // at "/".
    if (spaceUrl != null && spaceAuthCode != null && spaceId != null) {
      when (spaceType) {
        "codecanvas" -> {
          handleInSupervisor(shipScope, defaultShipDescriptor, "fleet.codecanvas", "/", parameters)
        }
        else -> error("Space is not supported any more")
      }
    } else {
      // Without full Space parameters, joining goes through a lobby session, so "session" becomes
      // required.
      val session = JWKThumbprint(requireNotNull(parameters["session"]) { "Required parameter `session` is missing: $parameters" })
      // A "lobby" parameter overrides productionLobbyAddress.
      val lobbyAddress = parameters["lobby"]?.let(::LobbyAddress) ?: productionLobbyAddress
      val maxDelay = 30000L
      // The lobby lookup and the ship launch together are limited to maxDelay milliseconds. When
      // the block yields null, as it does on timeout, the fallback runs if one was given.
      withTimeoutOrNull(maxDelay) {
        // spin calls shipDescriptorFromLobby under an exponential DelayStrategy built from 10 and
        // maxDelay, and logs each attempt number.
        val hostDescriptor = spin(DelayStrategy.exponential(10L, maxDelay)) { attempt ->
          logger.info { "acquiring ship descriptor from lobby session. attempt: $attempt" }
          shipDescriptorFromLobby(httpClient, session, lobbyAddress)
        }
        // The remote-connect ship runs on the descriptor returned by the lobby. It receives the
        // lobby address, the session thumbprint value and the workspace id.
        shipScope.launchShip(hostDescriptor,
                             ConnectToRemoteWorkspace.type, ConnectToRemoteWorkspace.serializer(),
                             ConnectToRemoteWorkspace.Lobby(lobby = lobbyAddress, session = session.value, workspaceId = workspaceId.id, trace = false),
                             TransientShipParameters.empty())
      } ?: run {
        fallback?.let { coroutineScope(it) }
      }
    }
  }

  private fun openWorkspaceOnly(shipScope: ShipScope, args: List<String>, shipBundleDescriptor: ShipDescriptor) {
    // The whole arg_ list goes to the workspace server, including the "--workspaceOnly" flag
    // itself.
    shipScope.launchShip(shipBundleDescriptor, WorkspaceServerParams.type, WorkspaceServerParams.serializer(), WorkspaceServerParams.WorkspaceArgs(null, null, args), TransientShipParameters.empty())
  }

  private fun openNewWorkspace(
    shipScope: ShipScope,
    shipBundleDescriptor: ShipDescriptor,
    defaultShipType: ShipType,
    params: LocalWorkspaceParams,
  ) {
    // The new-workspace path passes only pwd through LocalWorkspaceParams. It launches the given
    // ship type, which openLocal sets to the class's defaultShipType.
    shipScope.launchShip(shipBundleDescriptor, defaultShipType, LocalWorkspaceParams.serializer(), params, TransientShipParameters.empty())
  }
}
