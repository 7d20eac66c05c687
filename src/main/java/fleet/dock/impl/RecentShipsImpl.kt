/*
 * Keeps an observable map of recent ships: it is seeded from local storage, fed from the
 * running-ships flow and written back to storage. recentShips creates one MutableStateFlow shared
 * by three parties: a coroutine that merges running ships' states into it, a coroutine that
 * persists it, and the returned RecentShips object, whose update lets callers edit or drop
 * entries. Both coroutines run inside one launched job, and use wraps that job around the consumer
 * callback cc.
 */
package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.dock.connectors.Air
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.WorkspaceServerParams
import fleet.dock.connectors.getSupervisedShipParams
import fleet.dock.connectors.isPersistent
import fleet.dock.connectors.localStorage.getString
import fleet.dock.connectors.localStorage.putString
import fleet.reporting.shared.tracing.span
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.Resource
import fleet.util.async.catching
import fleet.util.async.combineReduce
import fleet.util.async.onContext
import fleet.util.async.resource
import fleet.util.async.use
import fleet.util.serialization.DefaultJson
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.toPersistentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val RecentShipsKey : LocalStorageKey = LocalStorageKey(
  key = "recent_ships",
  version = "2"
)

fun recentShips(localStorage: LocalStorage?, runningShips: StateFlow<Map<ShipId, RunningShipInfo>>): Resource<RecentShips> = resource<RecentShips> { cc ->
  spannedScope("with recent ships") {
    // Storage is read once, before either coroutine starts, so the first state already holds the
    // restored ships.
    val recentShipsFlow = MutableStateFlow(recentShipsInitialState(localStorage))
    launch {
      launch {
        recentShipsStateUpdating(runningShips, recentShipsFlow)
      }
      launch {
        if (localStorage != null) {
          // only persistent ships are written, debounced by one second
          recentShipsFlow
            .debounce(1000)
            .collectLatest {
              // Non-persistent ships stay in memory but are left out of the stored JSON, so they
              // are gone after a restart.
              val saveOnDisk = it.filter { (_, v) ->
                v.shipState.isPersistent
              }
              localStorage.putString(RecentShipsKey, Json.encodeToString(ShipsStateData(saveOnDisk)))
            }
        }
      }
    }.use {
      cc(object: RecentShips {
        override val state: StateFlow<Map<ShipId, RecentShipInfo>>
          get() = recentShipsFlow.asStateFlow()
        override fun update(shipId: ShipId, mutation: (RecentShipInfo) -> RecentShipInfo?) {
          recentShipsFlow.update {
            // The mutation gets the current entry for shipId. A null result asks for removal, and
            // a non-null result replaces the entry.
            val newValue = mutation(it[shipId]!!)
            if (newValue == null) {
              if (it.contains(shipId)) {
                // A ship that is still running is kept even when removal is asked for, since the
                // running-ships coroutine would put it back anyway.
                if (shipId !in runningShips.value) {
                  it.remove(shipId)
                } else it
              } else it
            } else it.put(shipId, newValue)
          }
        }
      }
      )
    }
  }
}.onContext(CoroutineName("RecentShips"))

/**
 * Returns an empty map when there is no storage or no stored value. Text that fails to decode is
 * logged with its content, and an empty map is used instead of failing.
 */
@Suppress("RAW_RUN_CALL")
private fun recentShipsInitialState(localStorage: LocalStorage?): PersistentMap<ShipId, RecentShipInfo> = span("read recent ships") {
  val recentsStr = localStorage?.getString(RecentShipsKey)
  if (recentsStr == null) {
    persistentHashMapOf()
  }
  else {
    Result.runCatching {
      DefaultJson.decodeFromString<ShipsStateData>(recentsStr).ships.toPersistentHashMap()
    }.onFailure {
      RecentShipsImpl.logger.error(it) { "couldn't restore recent ships, content: $recentsStr" }
    }.getOrDefault(persistentHashMapOf())
  }
}
/**
 * Each running-ships map replaces the previous collection, through transformLatest. The merged
 * per-ship states are then added to the shared flow.
 */
private suspend fun recentShipsStateUpdating(runningShips: Flow<Map<ShipId, RunningShipInfo>>, recentShips: MutableStateFlow<PersistentMap<ShipId, RecentShipInfo>>) {
  runningShips.transformLatest {m ->
    emitAll(
      combineReduce(
        m.entries.map { (id, h) ->
          flow {
            // A handle that fails to resolve makes that ship's flow emit nothing, so one failed
            // ship does not break the others.
            catching {
              h.handle.await()
            }.getOrNull()?.also {
              emit(it)
            }
          }.flatMapConcat { ship ->
            ship.state.map { shipState ->
              id to RecentShipInfo(
                shipType = h.shipType,
                shipParams = h.shipParams,
                shipState = shipState,
                // no bundle descriptor for workspace, supervisor and Air ships, nor for supervised ships
                shipBundleDescriptor = when (h.shipType) {
                  LocalWorkspaceParams.type -> null
                  SupervisorShipParams.type -> null
                  Air.shipType -> null
                  Air.supervisorShipType -> null
                  WorkspaceServerParams.type -> null
                  else -> if (shipState.getSupervisedShipParams() == null) h.shipBundleDescriptor else null
                },
                meta = emptyMap()
              )
            }
          }
        },
        persistentHashMapOf()) { acc, v ->
        acc.put(v.first, v.second)
      }
    )
  }.collect { map ->
    recentShips.update {
      // putAll only adds or overwrites, so ships that stop running stay in the recent map. For
      // example, if the recent map holds A and B and only B is running, A keeps its last state.
      it.putAll(map.mapValues { (k, v) ->
        // Keep the previous meta if there is one
        v.copy(meta = (it[k]?.meta ?: v.meta))
      }
      )
    }
  }
}
