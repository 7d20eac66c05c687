/*
 * Builds a resource that hands its consumer a suspend function for rewriting URLs from a
 * region-specific mapping list. A channel flow follows the selected region and downloads that
 * region's JSON mapping. It reloads the mapping every two minutes after a success, or retries
 * every two seconds after a failure. collectLatest cancels this loop whenever the region changes.
 * The flow is shared with replay 1, so each call waits for the latest loaded list and applies the
 * first matching substring replacement.
 */
package fleet.dock.impl.region

import fleet.dock.connectors.region.Regions
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.Resource
import fleet.util.async.catching
import fleet.util.async.onContext
import fleet.util.async.resource
import fleet.util.async.withSupervisor
import fleet.util.logging.KLoggers
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.isActive
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private object RegionUrlMapperImpl {
  val logger = KLoggers.logger(RegionUrlMapperImpl::class)
}

private const val CONFIG_URL_DEFAULT = "https://www.jetbrains.com/config/JetBrainsResourceMapping.json"
internal val CONFIG_URL_TABLE = mapOf(Regions.china.externalId to "https://www.jetbrains.com.cn/config/JetBrainsResourceMapping.json")
/**
 * Set to 120 000 ms, this is both the refresh period after a successful load and how long the
 * shared upstream stays alive after its last subscriber leaves.
 */
private const val EXPIRATION_MS = 1000 * 120L
fun regionUrlMapper(selectedRegion: StateFlow<String>, httpClientFactory: suspend () -> HttpClient): Resource<suspend (String) -> String> = resource<suspend (String) -> String> { cc ->
  spannedScope("regionUrlMapper") {
    withSupervisor { supervisor ->
      channelFlow<List<Pair<String, String>>> {
        // The client is created each time the shared upstream starts, and it is reused for every
        // region and retry within that run.
        val httpClient = spannedScope("httpClientFactory") {
          httpClientFactory()
        }
        // limits how often repeated load failures get logged
        val attemptLimiter = Limiter(3L)
        selectedRegion.collectLatest { region ->
          while (currentCoroutineContext().isActive) {
            // Regions missing from the table fall back to the default URL.
            val configUrl = CONFIG_URL_TABLE[region] ?: CONFIG_URL_DEFAULT
            if (RegionUrlMapperImpl.logger.isTraceEnabled()) RegionUrlMapperImpl.logger.trace("Loading url mappings for region [$region] from $configUrl")
            catching {
              spannedScope("loadMappings") {
                loadMappings(httpClient, configUrl)
              }
            }.also { mappings ->
              mappings
                .onSuccess { mapping ->
                  if (RegionUrlMapperImpl.logger.isTraceEnabled()) RegionUrlMapperImpl.logger.trace("Loaded mappings: $mapping")
                  // Resetting after a success lets the next run of failures log up to three
                  // warnings again.
                  attemptLimiter.reset()
                  send(mapping)
                  delay(EXPIRATION_MS)
                }
                .onFailure { error ->
                  attemptLimiter.report {
                    if (RegionUrlMapperImpl.logger.isWarnEnabled()) RegionUrlMapperImpl.logger.warn(error, "Failed to fetch url mappings from $configUrl, will retry")
                  }
                  delay(2000)
                }
            }
          }
        }
      }
        .conflate()
        .let { flow ->
          flow.shareIn(supervisor,
                       SharingStarted.WhileSubscribed(EXPIRATION_MS, 0), replay = 1)
        }
        .let { mappingsFlow: SharedFlow<List<Pair<String, String>>> ->
          val lambda: suspend (String) -> String = { urlToIntercept ->
            mapUrl(mappingsFlow.first(), urlToIntercept)
              ?.also { mappedUrl ->
                if (RegionUrlMapperImpl.logger.isTraceEnabled()) RegionUrlMapperImpl.logger.trace("Url [$urlToIntercept] mapped to [$mappedUrl]")
              }
            ?: urlToIntercept.also { unaffectedUrl ->
                   if (RegionUrlMapperImpl.logger.isTraceEnabled()) RegionUrlMapperImpl.logger.trace("Url [$unaffectedUrl] is not affected")
                 }
          }
          lambda
        }.let { lambda: suspend (String) -> String ->
          cc(lambda)
        }
    }
  }
}.onContext(CoroutineName("regionUrlMapper"))

private fun mapUrl(mapping: List<Pair<String, String>>, url: String): String? {
  return mapping
    .firstNotNullOfOrNull { (from: String, to: String) ->
      url.indexOf(from, ignoreCase = true)
        .takeIf { it >= 0 }
        ?.let { index: Int ->
          url.substring(0, index) + to + url.substring(index + from.length)
        }
    }
}

/**
 * Expects a JSON array of string-to-string objects. Each object with exactly one entry becomes a
 * (key, value) pair, and any other object is dropped. With expectSuccess set, a non-2xx response
 * throws, and the caller treats that as a failed attempt to retry.
 */
private suspend fun loadMappings(httpClient: HttpClient, configUrl: String): List<Pair<String, String>> = httpClient.request {
  url(configUrl)
  expectSuccess = true
  method = HttpMethod.Get
}.bodyAsText()
  .let { Json.decodeFromString(ListSerializer(MapSerializer(String.serializer(), String.serializer())), it) }
  .mapNotNull { it.entries.singleOrNull()?.let { it.key to it.value } }
