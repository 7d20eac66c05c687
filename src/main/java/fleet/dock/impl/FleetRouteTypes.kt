package fleet.dock.impl

import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import fleet.dock.connectors.ShipStateSerializable
import fleet.preferences.fleetProperty
import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ShipInfoWithStateHash(
  val shipId: ShipId,
  val state: ShipStateSerializable,
  val stateHash: Int,
  val isOpenedInCurrentWindow: Boolean = false,
)

/** Lets the page see that a ship's state changed without comparing it. */
internal fun hashOfState(shipState: ShipState): Int = shipState.hashCode()

@Serializable
internal data class RecentShipsRequest(val action: RecentShipsAction)

@Serializable
internal sealed interface RecentShipsAction

@Serializable
@SerialName("close")
internal data class Close(val shipId: ShipId) : RecentShipsAction

@Serializable
@SerialName("pin")
internal data class Pin(val shipId: ShipId) : RecentShipsAction

@Serializable
internal data class SetGroupRequest(val groupId: UID?)

/** The page shows the raw JSON of the ships when the fleet.debug property is true. */
internal val RunMode.isDebug: Boolean get() = fleetProperty("fleet.debug").toBoolean()

/**
 * The page of GET /fleet: the running and the recent ships, with the commands the routes offer (they need the token,
 * so they are not links).
 */
internal fun temporaryDocumentBody(isDebug: Boolean): String = """
  <!DOCTYPE html>
  <html><head><title>Dock</title></head>
  <body>
  <h1>Ships</h1><ul id="ships"></ul>
  <h1>Recent ships</h1><ul id="recent"></ul>
  <pre id="debug"></pre>
  <script>
  const commands = ["open", "launch", "opencd", "launchcd", "rls-open", "rls-launch", "userland-open", "userland-launch"];
  async function show() {
    const ships = await (await fetch("/fleet/ships")).json();
    const recent = await (await fetch("/fleet/recentShips")).json();
    document.getElementById("ships").innerHTML = ships.map(s =>
      "<li>" + (s.state.name ?? s.shipId) + " " + commands.join(" ") + "</li>").join("");
    document.getElementById("recent").innerHTML = Object.entries(recent).map(([id, r]) => "<li>" + id + " " + r.shipType.type + "</li>").join("");
    if ($isDebug) document.getElementById("debug").textContent = JSON.stringify({ships, recent}, null, 2);
  }
  show();
  </script>
  </body></html>
""".trimIndent()
