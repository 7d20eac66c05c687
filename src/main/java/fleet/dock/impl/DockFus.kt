/*
 * Provides a FusApi to the consumer cc as a scoped resource. With reporting disabled the consumer
 * gets a no-op API and nothing else starts. Otherwise the send machinery is opened and the main
 * API is built from it. That API goes to the consumer while a background coroutine logs identifier
 * reports through a second, Map-kind API that shares the same machinery.
 */
package fleet.dock.impl

import fleet.dock.connectors.IdMapReports
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ProductCode
import fleet.dock.connectors.fus.logDock
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.FusMachineryInstance
import fleet.reporting.fus.impl.NoOpFusApi
import fleet.reporting.fus.impl.fus
import fleet.reporting.fus.impl.fusConfigFlow
import fleet.reporting.fus.impl.fusSendMachinery
import fleet.reporting.fus.impl.generateMachineId
import fleet.reporting.fus.impl.saltFromConfig
import fleet.reporting.fus.impl.withFus
import fleet.util.async.catching
import fleet.util.async.firstNotNull
import fleet.util.async.resource
import fleet.util.async.use
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.nio.file.Path
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

fun dockFus(
  reportingEnabled: Boolean,
  cachesPath: Path,
  httpClientApi: HttpClientApi,
  regionUrlMapper: suspend (product: String) -> String,
  dockVersion: String,
  mainFusAllowedStateFlow: MutableStateFlow<Boolean>,
  anonymizedMachineIdGenerator: (productCode: String, installationId: String) -> String,
) = resource<FusApi> { cc ->
  val productCode = ProductCode.fleet

  if (reportingEnabled) {
    // Main and Map kinds are gated by the same state flow, so toggling it allows or blocks both
    // together.
    fusSendMachinery(
      nwe = true,
      httpClient = httpClientApi::httpClient,
      generateMachineId = anonymizedMachineIdGenerator,
      regionUrlMapper = regionUrlMapper,
      productCode = productCode,
      productVersion = dockVersion,
      machineryInstance = FusMachineryInstance.DOCK,
      mapOf(
        FusApiKind.Main to mainFusAllowedStateFlow,
        FusApiKind.Map to mainFusAllowedStateFlow
      ),
      cachesPath = cachesPath
    ).use { (sendMachinery, dataProvider) ->
      fus(sendMachinery, dataProvider, FusApiKind.Main, startingContext = null).use { mainFusApi ->
        launch {
          // Any failure in the reporting loop is logged as a warning instead of propagating.
          catching {
            delay(10.seconds)
            withFus(reportingEnabled, sendMachinery, dataProvider, kind = FusApiKind.Map, startingContext = null) { nonMainFusApi ->
              val fusConfig = fusConfigFlow(httpClientApi::httpClient, regionUrlMapper, FusApiKind.Main, dockVersion, false, productCode)
              // periodically reports the main machine id and the FUS machine id, both derived from the current salt
              while (isActive) {
                // Suspends until the config flow emits a non-null config, re-read on every pass so
                // a changed salt is picked up.
                val confIgnoreRate = fusConfig.firstNotNull()
                val salt = saltFromConfig(confIgnoreRate)

                // Both ids come from the same salt with different recorder keys, so each pass
                // reports a matching pair for the current salt.
                val machineId = generateMachineId(anonymizedMachineIdGenerator, FusApiKind.Main.recorderId, salt)
                val fusMachineId = generateMachineId(anonymizedMachineIdGenerator, "FUS", salt)

                logDock(IdMapReports.report, nonMainFusApi.eventLogger, machineId = null, machineId, fusMachineId)

                // Twelve hours pass between reports, and the loop ends once the coroutine is
                // cancelled.
                delay(12.hours)
              }
            }
          }.onFailure { exception ->
            DockFus.logger.warn(exception)
          }
        }.use {
          // The consumer gets the main API, not the Map-kind one used for the id reports.
          cc(mainFusApi)
        }
      }
    }
  }
  else {
    // NoOpFusApi is a single shared object that needs no setup, so it is handed over directly.
    cc(NoOpFusApi)
  }
}

/**
 * Holds only a logger named after this object.
 */
private object DockFus {
  val logger: KLogger = KLoggers.logger(DockFus::class)
}
