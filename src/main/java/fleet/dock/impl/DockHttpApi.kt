/*
 * Serves the dock's local HTTP API. `dockHttpApi` wraps server startup in a `Resource` that
 * carries storage and paths as context elements. `fleetRoutes` installs application-wide plugins
 * plus the /fleet and /fleet-ws routes, and all requests read the current `shipScope.ships` map.
 * Ship commands resolve their target through `getShipInfo` and then `getShip`, which answer 404
 * themselves and return null so the handler stops. `respondWith` then turns the action's
 * `Deferred` into a text response. The websocket route sends the CSRF token before proxying, and
 * failures are recorded as `ThrowableHolder` trees built by `toHolder`.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.asContextElement
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.ShipStateSerializable
import fleet.dock.connectors.creationTime
import fleet.dock.connectors.isPersistent
import fleet.dock.connectors.lastLoadedTime
import fleet.dock.connectors.name
import fleet.dock.connectors.roots
import fleet.dock.connectors.workspaceHost
import fleet.dock.connectors.workspaceId
import fleet.dock.connectors.workspacePort
import fleet.dock.connectors.workspaceSecret
import fleet.net.HttpClientApi
import fleet.net.containsHeaderValue
import fleet.util.ThrowableHolder
import fleet.util.async.catching
import fleet.util.async.onContext
import fleet.util.async.resource
import fleet.util.async.Resource
import fleet.util.serialization.defaultJson
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.application
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.isActive

/**
 * Ship commands under /fleet/ships/{id} must carry this header with a value matching the
 * `csrfToken` given to `fleetRoutes`, or they get 403.
 */
const val fleetCSRFTokenHeaderName: String = "Fleet-CSRF-Token"

/**
 * `port` defaults to 0 and is passed on unchanged; the resource is started under a coroutine named
 * DockHttpApi by `onContext`.
 */
fun dockHttpApi(
  host: String,
  port: Int = 0,
  shipScope: ShipScope,
  localShipDescriptor: LocalShipDescriptor,
  recentShips: RecentShips,
  httpClient: HttpClientApi,
  csrfToken: String,
  localStorage: LocalStorage,
  dockPaths: DockPaths,
  dockExit: DockExit,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
): Resource<DockHttp> = resource<DockHttp> { cc ->
  // storage and paths are handed to the server's coroutines as context elements
  val legacyContext = localStorage.asContextElement() + dockPaths.asContextElement()

  // Delegates to the other overload with the combined context first and the resource's `cc`, so
  // the argument order differs from this function's parameters.
  dockHttpApi(legacyContext, port, host, cc, csrfToken, localShipDescriptor, runMode, protocolHandler, shipScope, recentShips,
              httpClient, dockExit)
}.onContext(CoroutineName("DockHttpApi"))

/**
 * The /fleet and /fleet-ws routes, and the plugins they need; [dockRoutes] installs them beside [DockRoutes].
 */
internal fun fleetRoutes(
  routing: Routing,
  shipScope: ShipScope,
  localShipDescriptor: LocalShipDescriptor,
  recentShips: RecentShips,
  httpClient: HttpClientApi,
  csrfToken: String,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
) {
  // Browsers set Sec-Fetch-Site; only the exact value "cross-site" is rejected with 403, so
  // requests without the header or with same-origin, same-site or none are not blocked here.
  val crossOriginPlugin = createApplicationPlugin("Forbid cross-origin requests") {
    onCall { call ->
      if (call.request.headers["Sec-Fetch-Site"] == "cross-site") {
        call.respond(HttpStatusCode.Forbidden)
      }
    }
  }

  // Plugins go on the application that owns `routing`, so they apply to every route it serves, not
  // only the ones added below.
  with(routing.application) {
    install(WebSockets)
    install(crossOriginPlugin)
    // `call.receive` and `call.respond` with objects use `defaultJson` through this plugin.
    install(ContentNegotiation) {
      json(defaultJson)
    }
    install(StatusPages) {
      exception<Throwable> { call: ApplicationCall, cause: Throwable ->
        if (cause is CancellationException) {
          throw cause
        } else {
          call.respondText(cause.toString(), ContentType.Text.Plain, HttpStatusCode.InternalServerError)
        }
      }
    }

    routing.apply {
      route("/fleet") {
        get {
          call.respondText(ContentType.Text.Html) {
            // The page body comes from `temporaryDocumentBody`, which receives the run mode's
            // debug flag.
            temporaryDocumentBody(runMode.isDebug)
          }
        }
        get("/ships") {
          // Maps a snapshot of the ships map to `ShipInfoWithStateHash`; only the entry whose id
          // equals the local ship's id is flagged as opened in this window, and the rest keep the
          // constructor default.
          val ships = shipScope.ships.value.map { (shipId, shipInfo) ->
            val shipState = shipInfo.state
            if (shipId == localShipDescriptor.shipId) {
              ShipInfoWithStateHash(
                shipId,
                shipStateSerializable(shipState),
                hashOfState(shipState),
                isOpenedInCurrentWindow = true
              )
            }
            else {
              ShipInfoWithStateHash(shipId, shipStateSerializable(shipState), hashOfState(shipState))
            }
          }
          call.respond(ships)
        }
        post {
          // Suspends until the protocol handler deferred completes, then hands it the body decoded
          // by `ContentNegotiation` and the default ship descriptor; OK is sent only if `handle`
          // returns without throwing.
          protocolHandler.await().handle(call.receive(), shipScope, recentShips, httpClient, localShipDescriptor.getDefaultShipDescriptor(), null)
          call.respond(HttpStatusCode.OK)
        }
        get("/recentShips") {
          // `addLocalShip` runs before `state.value` is read, so the response reflects that call.
          recentShips.addLocalShip(localShipDescriptor)
          call.respond(recentShips.state.value)
        }
        post("/recentShips") {
          val request = call.receive<RecentShipsRequest>()

          when (val action = request.action) {
            is Close -> {
              recentShips.removeRecentShip(action.shipId)
              call.respond(HttpStatusCode.OK)
            }
            is Pin -> {
              recentShips.pinShip(action.shipId)
              call.respond(HttpStatusCode.OK)
            }
          }
        }
        get("/recentShips/localShipId") {
          // Responds with the bare id string of the local ship after the same `addLocalShip` call
          // as /recentShips.
          recentShips.addLocalShip(localShipDescriptor)
          call.respond(localShipDescriptor.shipId.id)
        }
        route("ships/{id}") {
          // Ship commands act on the ship even when they are GETs, so they need the token too.
          install(createRouteScopedPlugin("Check the token of ship commands") {
            // Route-scoped, so the token check covers only the ships/{id} subroutes; the
            // cross-origin check above still runs first for them.
            onCall { call ->
              if (!containsHeaderValue(call.request, fleetCSRFTokenHeaderName, csrfToken)) {
                call.respond(HttpStatusCode.Forbidden)
              }
            }
          })
          get("open") {
            // `getShip` returns null after it has already sent a 404, so the `let` block and the
            // action are skipped; the other commands below follow the same pattern.
            getShip(shipScope)?.let { (shipId, ship) ->
              respondWith(ship.open(), shipId)
            }
          }
          get("launch") {
            getShip(shipScope)?.let { (shipId, ship) ->
              respondWith(ship.launch(), shipId)
            }
          }
          get("opencd") {
            getShip(shipScope)?.let { (shipId, ship) ->
              respondWith(ship.openCloudDev(), shipId)
            }
          }
          get("launchcd") {
            getShip(shipScope)?.let { (shipId, ship) ->
              respondWith(ship.launchCloudDev(), shipId)
            }
          }
          get("rls-open") {
            getShip(shipScope)?.let { (shipId, ship) ->
              respondWith(ship.openRls(), shipId)
            }
          }
          get("rls-launch") {
            getShip(shipScope)?.let { (shipId, ship) ->
              respondWith(ship.launchRls(), shipId)
            }
          }
          get("userland-open") {
            getShip(shipScope)?.let { (shipId, ship) ->
              respondWith(ship.openUserland(), shipId)
            }
          }
          get("userland-launch") {
            getShip(shipScope)?.let { (shipId, ship) ->
              respondWith(ship.launchUserland(), shipId)
            }
          }
          put("setGroup") {
            // A null from `getShipInfo` means a 404 was already sent, so the handler just returns.
            val (shipId, shipInfo) = getShipInfo(shipScope) ?: return@put
            // A body that does not decode has already been answered with 400 by `receiveJson`
            // before the exception leaves this handler.
            val body = call.receiveJson<SetGroupRequest>()
            shipInfo.handle.setGroup(body.groupId)
            // A null `groupId` prints as "null" in this message.
            call.respondText("Successfully set ship ${shipId.id} to group ${body.groupId?.id}")
          }
        }
      }
      route("/fleet-ws") {
        webSocket("{id}") {
          // Any exception from `getShipConnection` skips proxying and closes the socket with
          // INTERNAL_ERROR.
          runCatching {
            getShipConnection(shipScope, httpClient)
          }.onSuccess { (shipHandle, wsConnection) ->
            try {
              // The token is the first frame sent on the connection, before any proxied traffic.
              wsConnection.send(csrfToken)
              wsConnection.connectToShipProxy(this, shipHandle)
            }
            catch (e: CancellationException) {
              throw e
            }
            catch (e: Throwable) {
              // Failures while proxying are registered as a `RemoteWebSocketConnectionClosed`
              // event, carrying the cause converted by `toHolder`, before the socket is closed.
              register(RemoteWebSocketConnectionClosed(RemoteWebsocketEndpoint.http, "Ws connection to server closed", this, e.toHolder()))

              close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, "Exception"))
            }
          }.onFailure {
            close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, "Unexpected exception"))
          }
        }
      }
    }
  }
}

/**
 * `requireNotNull` throws `IllegalArgumentException` when the workspace host or port is null; the
 * secret may stay null.
 */
internal fun shipEndpoint(shipState: ShipState): ShipEndpoint = ShipEndpoint(requireNotNull(shipState.workspaceHost), requireNotNull(shipState.workspacePort), shipState.workspaceSecret)

internal fun shipStateSerializable(shipState: ShipState) = ShipStateSerializable(shipState.name,
                                                                                shipState.creationTime,
                                                                                shipState.lastLoadedTime,
                                                                                shipState.isPersistent,
                                                                                shipState.workspaceId,
                                                                                shipState.workspaceHost,
                                                                                shipState.workspacePort,
                                                                                shipState.roots)

/**
 * Two-stage lookup: `getShipInfo` answers 404 for an unknown id, then `shipIfCompleted` returning
 * null answers 404 "hasn't started yet". `respondText` returns `Unit`, which `.let { null }` turns
 * into the null result.
 */
internal suspend fun RoutingContext.getShip(shipScope: ShipScope): Pair<ShipId, Ship>? {
  val (shipId, runningShipInfo) = getShipInfo(shipScope) ?: return null
  return runningShipInfo.handle.shipIfCompleted()?.let {
    shipId to it
  } ?: call.respondText("Ship with id ${shipId.id} hasn't started yet", status = HttpStatusCode.NotFound).let {
    null
  }
}

internal suspend fun RoutingContext.getShipInfo(shipScope: ShipScope): Pair<ShipId, RunningShipInfo>? {
  // The `!!` relies on the route pattern containing `{id}`; used on a route without it, this
  // throws `NullPointerException`.
  val shipId = ShipId(call.parameters["id"]!!)
  return shipScope.ships.value[shipId]?.let {
    shipId to it
  } ?: call.respondText("Ship with id ${shipId.id} doesn't exist", status = HttpStatusCode.NotFound).let {
    null
  }
}

/**
 * Inline so `call` refers to the caller's routing context.
 */
private suspend inline fun RoutingContext.respondWith(shipResult: Deferred<*>, shipId: ShipId) {
  runCatching {
    shipResult.await()
  }.onSuccess {
    // A `String` result becomes the response body; any other result gets the generic success
    // message.
    call.respondText((it as? String) ?: "Successfully performed action in ship ${shipId.id}")
  }.onFailure {
    // Responds with 500 for any non-cancellation failure, and also for a cancellation while the
    // call is still active. For example, a message "timeout" on ship abc gives "Failed to perform
    // action in ship abc with reason: timeout".
    if (it !is CancellationException || call.isActive) {
      call.respondText("Failed to perform action in ship ${shipId.id}${it.message?.let { " with reason: $it" } ?: ""}",
                       status = HttpStatusCode.InternalServerError)
    }
  }
}

/**
 * Takes the charset from Content-Type and falls back to UTF-8 when none is given; a malformed
 * header is rethrown as `BadRequestException`.
 */
private suspend inline fun <reified T : Any> ApplicationCall.receiveJson(): T {
  val jsonCharset = try {
    request.contentCharset() ?: Charsets.UTF_8
  }
  catch (cause: BadContentTypeFormatException) {
    throw BadRequestException("Illegal Content-Type format: ${request.headers[HttpHeaders.ContentType]}", cause)
  }

  // Reads the entire body as text in that charset before decoding with `defaultJson`.
  val rawValue = receiveNullable<ByteReadChannel>() ?: throw CannotTransformContentToTypeException(typeInfo<ByteReadChannel>().kotlinType!!)
  val json = rawValue.readRemaining().readText(jsonCharset)

  // On a decode failure it first responds 400 with the error message, then `getOrThrow` rethrows,
  // so the caller's handler stops.
  return catching {
    defaultJson.decodeFromString<T>(json)
  }.onFailure {
    // TODO proper error reporting
    respondText(it.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
  }.getOrThrow()
}

/**
 * Recursive conversion: `localizedMessage` falls back to `message`; the stack frames become
 * strings, and the cause chain and suppressed exceptions are converted the same way.
 */
internal fun Throwable.toHolder(): ThrowableHolder =
  ThrowableHolder(localizedMessage ?: message,
                  javaClass.name,
                  stackTrace.map {
                    it.toString()
                  },
                  cause?.toHolder(),
                  suppressedExceptions.map { it.toHolder() })
