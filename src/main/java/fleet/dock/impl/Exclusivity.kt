/*
 * Ensures that only one dock instance serves the HTTP API. withHttpApiExclusively takes a file
 * lock in the cache directory on each attempt, lets withHttpApiExclusivelyResult choose the next
 * step, and then exits, runs the caller's body, or retries under a retry policy that a step may
 * replace. The helpers read the address and CSRF token left by an already running instance and
 * forward a URL to it over HTTP, asking it to quit when it declines the URL but consents. They
 * also create a configuration file that exists only while a body runs, and look up the host and
 * port on the command line.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalShipDescriptor
import fleet.net.HttpClientApi
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.catching
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import java.net.URLEncoder
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteIfExists
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible

suspend fun withHttpApiExclusively(
  args: Array<String>,
  normalizedArgsDeferred: Deferred<Array<String>>,
  shipScopeDeferred: Deferred<ShipScope>,
  recentShipsDeferred: Deferred<RecentShips>,
  cacheDir: Path,
  httpClientApi: HttpClientApi,
  localStorage: LocalStorage,
  localShipDescriptor: LocalShipDescriptor,
  dockPaths: DockPaths,
  dockExit: DockExit,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  body: suspend CoroutineScope.(ExclusivityResult) -> Unit,
) {
  spannedScope("withHttpApi") {
    val address = getArgumentValue(args, "--dockHost") ?: "127.0.0.1"
    // A missing or non-numeric --dockPort value gives 0.
    val port = getArgumentValue(args, "--dockPort")?.toIntOrNull() ?: 0
    val lock = cacheDir.resolve("dock.lock")
    val addressFile = cacheDir.resolve("dock.address")
    val csrfTokenFile = cacheDir.resolve("dock.csrftoken")
    var attempt = 0
    // The loop starts with three immediate tries. A Retry step may swap in another policy, but
    // attempt keeps counting across the swap, so the new policy's times limits the total number of
    // attempts, not the extra ones.
    var currentPolicy: RetryPolicy = RetryPolicy.NoDelay(3)
    // Handle cancellation
    while (coroutineContext.isActive) {
      // With NoDelay(3), attempts 1 to 3 run, and the fourth increment makes attempt 4 > 3, so the
      // function logs and returns without ever running body.
      if (++attempt > currentPolicy.times) {
        Exclusivity.log.error("Number of attempts to launch Fleet exceeded. Shutting down.")
        return@spannedScope
      }

      // The step is chosen inside the withFileLock block. Running the body and waiting for a retry
      // both happen after that block returns.
      val stepResult: LoopStep = withFileLock(lock) { lockingResult ->
        withHttpApiExclusivelyResult(this, lockingResult, addressFile, runMode, attempt, currentPolicy, csrfTokenFile,
                                     shipScopeDeferred, recentShipsDeferred, address, port, localShipDescriptor, httpClientApi,
                                     localStorage, dockPaths, dockExit, protocolHandler, body, args, normalizedArgsDeferred)
      }

      when (stepResult) {
        LoopStep.ExitImmediately -> {
          return@spannedScope
        }
        // Body of the loop completed its work and can exit as well
        is LoopStep.InvokeBodyAndExit -> {
          // coroutineScope makes this call wait for any coroutines that body launches before the
          // function returns.
          coroutineScope {
            runExclusiveBody(body, stepResult)
          }
          return@spannedScope
        }

        is LoopStep.Retry -> {
          // wait if the current policy asks for it, then continue with the overriding policy, if any
          val policy = currentPolicy
          // The delay comes from the policy in force before any override, so a newly supplied
          // policy's delay first applies on the following retry.
          if (policy is RetryPolicy.WithDelay) {
            delay(policy.delay)
          }
          currentPolicy = stepResult.retryPolicyOverride ?: currentPolicy
        }
      }
    }
  }
}

// Util fun

internal suspend fun alredyRunningInstance(
  addressFilePath: Path,
  csrfTokenFilePath: Path
): Result<RunningInstance> {
  // Each read runs through runInterruptible on the IO dispatcher, so cancelling the caller
  // interrupts the blocking read. A failure is wrapped with the file path and returned as a failed
  // Result rather than thrown.
  val address = catching {
    runInterruptible(Dispatchers.IO, ReadAddressText(addressFilePath))
  }.getOrElse {
    return Result.failure(RuntimeException("Failed to read port of the already running instance of Fleet from file $addressFilePath", it))
  }

  val token = catching {
    runInterruptible(Dispatchers.IO, ReadCsrfToken(csrfTokenFilePath))
  }.getOrElse {
    return Result.failure(RuntimeException("Failed to read token of the already running instance of Fleet from file $csrfTokenFilePath", it))
  }

  return Result.success(RunningInstance(address, token))
}

internal suspend fun forwardRequest(
  httpClient: HttpClient,
  address: String,
  token: String,
  url: String,
): Result<ForwardingResult> = catching {
  Exclusivity.log.info("Forwarding request to $address")
  // trimEnd drops trailing whitespace, such as a newline stored with the address. Because
  // expectSuccess is false, any status reaches the when below instead of making post throw.
  val response = httpClient.post("http://${address.trimEnd()}/handleFleetUrl") {
    expectSuccess = false
    header(fleetCSRFTokenHeaderName, token)
    setBody(TextContent(url, ContentType.Text.Plain))
  }
  when (response.status) {
    HttpStatusCode.OK -> {
      Exclusivity.log.info("Request to handle $url is sent to instance at $address")
      ForwardingResult.RequestSent
    }
    // The 501 body is decoded as JSON. With consent, a /quit request is sent, its response is not
    // inspected, and the result is RequestedShutdown. Without consent, the thrown exception ends
    // up as a failed Result through catching.
    HttpStatusCode.NotImplemented -> {
      val responseBody = response.bodyAsText()
      val notImplementedResponse = defaultJson.decodeFromString(HandleUrlNotImplementedResponse.serializer(), responseBody)
      if (notImplementedResponse.consentToShutdown) {
        httpClient.post("http://${address.trimEnd()}/quit") {
          header(fleetCSRFTokenHeaderName, token)
        }
        Exclusivity.log.warn("Another instance of Fleet is already running but has been instructed to shutdown, will retry to acquire exclusivity lock for a longer time")
        ForwardingResult.RequestedShutdown
      }
      else {
        Exclusivity.log.error("failed to forward open request to the already running instance of Fleet, the instance does not support open request forward and it does not consent to be shut down, will retry to acquire exclusivity lock for a longer time waiting for its work to complete")
        throw ResponseException(response, responseBody)
      }
    }
    else -> {
      val responseBody = response.bodyAsText()
      throw ResponseException(response, responseBody)
    }
  }
}

/**
 * Any old file is deleted first, because createFile fails if the file already exists. The finally
 * block removes the file even when body throws or is cancelled.
 */
internal suspend fun <T> withDockConfigurationFile(filePath: Path, body: suspend CoroutineScope.() -> T): T {
  val file = runInterruptible(Dispatchers.IO) {
    filePath.deleteIfExists()
    filePath.createParentDirectories().createFile()
  }
  try {
    return coroutineScope(body)
  }
  finally {
    file.deleteIfExists()
  }
}

// Args fun

private fun getArgumentValue(commandLineArgs: Array<String>, name: String) =
  commandLineArgs.indexOfFirst { it == name }.let { idx ->
    if (idx != -1 && idx + 1 < commandLineArgs.size)
      // The value is the element after the first exact match. For ["--dockPort", "8080"] it is
      // "8080", while a flag in the last position gives null.
      commandLineArgs[idx + 1]
    else {
      null
    }
  }

internal object Exclusivity {
  val log: KLogger = KLoggers.logger(Exclusivity::class)
}

/**
 * Uses form encoding, so a space becomes "+" rather than "%20".
 */
internal fun urlEncode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)
