// Stand-in for fleet.reporting.fus.impl: nothing can be sent from here, so the machinery records each logged event as a JSON line in `<cachesPath>/fus/<kind>.jsonl`.
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ProductCode
import fleet.reporting.fus.api.FusApi
import fleet.util.async.Resource
import fleet.util.async.resource
import fleet.util.async.use
import io.ktor.client.HttpClient
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

enum class FusMachineryInstance { DOCK }

/** What every record says about its sender. */
class FusDataProvider(val productCode: ProductCode, val productVersion: String, val machineryInstance: FusMachineryInstance)

/** Appends a record to the kind's file only while the kind's allowed state is true. */
class FusSendMachinery(private val directory: Path, private val allowedStates: Map<FusApiKind, StateFlow<Boolean>>) {
  @Synchronized
  fun record(kind: FusApiKind, record: JsonObject) {
    if (allowedStates[kind]?.value != true) return
    Files.createDirectories(directory)
    Files.writeString(directory.resolve("${kind.name}.jsonl"), "$record\n", CREATE, APPEND)
  }
}

class FusConfig(val salt: String)

val NoOpFusApi: FusApi = FusApi { _, _, _ -> }

/** Nothing is sent, so [nwe], the client, the id generator and the region mapper go unused. */
fun fusSendMachinery(
  nwe: Boolean,
  httpClient: suspend () -> HttpClient,
  generateMachineId: (productCode: String, installationId: String) -> String,
  regionUrlMapper: suspend (product: String) -> String,
  productCode: ProductCode,
  productVersion: String,
  machineryInstance: FusMachineryInstance,
  allowedStates: Map<FusApiKind, StateFlow<Boolean>>,
  cachesPath: Path,
): Resource<Pair<FusSendMachinery, FusDataProvider>> = resource { cc ->
  cc(FusSendMachinery(cachesPath.resolve("fus"), allowedStates) to FusDataProvider(productCode, productVersion, machineryInstance))
}

fun fus(machinery: FusSendMachinery, dataProvider: FusDataProvider, kind: FusApiKind, startingContext: CoroutineContext?): Resource<FusApi> =
  resource { cc ->
    val api = FusApi { eventId, machineId, data ->
      machinery.record(kind, buildJsonObject {
        put("time", System.currentTimeMillis())
        put("product", dataProvider.productCode.name)
        put("version", dataProvider.productVersion)
        put("instance", dataProvider.machineryInstance.name)
        put("event", eventId)
        put("machineId", machineId)
        put("data", JsonObject(data.mapValues { JsonPrimitive(it.value) }))
      })
    }
    withContext(startingContext ?: EmptyCoroutineContext) { cc(api) }
  }

suspend fun <R> withFus(
  reportingEnabled: Boolean,
  machinery: FusSendMachinery,
  dataProvider: FusDataProvider,
  kind: FusApiKind,
  startingContext: CoroutineContext?,
  body: suspend CoroutineScope.(FusApi) -> R,
): R =
  if (reportingEnabled) fus(machinery, dataProvider, kind, startingContext).use(body) else coroutineScope { body(NoOpFusApi) }

/** The config is made here, not fetched: it holds a random salt. No server is asked, so the other inputs go unused. */
fun fusConfigFlow(
  httpClient: suspend () -> HttpClient,
  regionUrlMapper: suspend (product: String) -> String,
  kind: FusApiKind,
  productVersion: String,
  applyRate: Boolean,
  productCode: ProductCode,
): Flow<FusConfig> = flowOf(FusConfig(UUID.randomUUID().toString()))

fun saltFromConfig(config: FusConfig): String = config.salt

fun generateMachineId(generator: (productCode: String, installationId: String) -> String, recorderId: String, salt: String): String =
  generator(recorderId, salt)
