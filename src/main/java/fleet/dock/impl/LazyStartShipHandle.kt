/*
 * Builds a handle that launches one ship when its block runs. The block works inside the ship
 * scope's context element. It runs the caller's beforeLaunch hook, reports Launched progress,
 * checks compatibility and descriptor expiration, and verifies the descriptor. Then it hands the
 * descriptor to a shared launcher. When the handle's job completes, for any reason, the ship's
 * entry is removed from runningShips.
 */
package fleet.dock.impl

import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.asContextElement
import fleet.dock.connectors.LocalShipDescriptor
import fleet.net.HttpClientApi
import fleet.util.async.Handle
import fleet.util.async.HandleScope
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * runningShipInfo must be filled in before the handle's job completes, because the completion
 * callback reads it and throws if it is still null.
 */
internal suspend fun CoroutineScope.lazyStartShipHandle(
    handleScope: HandleScope,
    shipScope: ShipScope,
    beforeLaunch: suspend CoroutineScope.() -> Unit,
    progressState: MutableStateFlow<ShipProgress>,
    shipId: ShipId,
    descriptor: ShipDescriptor,
    dockApiVersion: String,
    shipType: ShipType,
    supervisorShipType: ShipType?,
    localShipDescriptor: LocalShipDescriptor,
    httpClientApi: HttpClientApi?,
    shipLaunchers: SharedShipLaunchers,
    shipCoroutineContext: CoroutineContext,
    shipParams: ShipParams,
    additionalParams: Map<String, Any?>,
    runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
    runningShipInfo: Ref.ObjectRef<RunningShipInfo>
): Handle<Ship> {
    val handle = handleScope.handle { cc ->
        withContext(shipScope.asContextElement()) {
            // beforeLaunch runs in its own scope and completes before the ship is launched
            coroutineScope(beforeLaunch)
            // One reporter is shared by the verification step and the launcher block, so both
            // publish to the same progressState.
            val progressReporting = ShipProgressReporting(progressState)

            progressReporting.report(ShipProgress.Launched)

            checkShipCompatibility(shipId = shipId, descriptor = descriptor, dockApiVersion = dockApiVersion)

            checkShipDescriptorExpiration(
                shipId = shipId,
                shipType = shipType,
                supervisorShipType = supervisorShipType,
                descriptor = descriptor
            )

            val defaultShipDescriptor = localShipDescriptor.getDefaultShipDescriptor()

            verifyShipDescriptor(
                httpClientApi = httpClientApi,
                shipId = shipId,
                shipType = shipType,
                descriptor = descriptor,
                defaultShipDescriptor = defaultShipDescriptor,
                progressReporting = progressReporting
            )

            // Launching is the last step and is reached only after every preceding call returns
            // normally; cc, the value the handle block receives, is passed through to the launcher
            // block.
            shipLaunchers.withShipLauncher(
                descriptor,
                shipLauncherBlock(
                    shipCoroutineContext = shipCoroutineContext,
                    shipType = shipType,
                    shipParams = shipParams,
                    additionalParams = additionalParams,
                    shipId = shipId,
                    progressReporting = progressReporting,
                    cc = cc
                )
            )
        }
    }

    handle.job.invokeOnCompletion {
        // update may rerun its lambda when the state changes concurrently, so the removal is
        // computed against whatever map is current.
        runningShips.update { map ->
            // drop the entry only while it still belongs to this ship instance
            map.remove(
                shipId,
                runningShipInfo.element
                    ?: throw UninitializedPropertyAccessException("lateinit property runningShipInfo has not been initialized")
            )
        }
    }
    // The callback is attached before the caller receives the handle.
    return handle
}
