/*
 * Decides what the startup loop does next, based on the outcome of trying to take the instance
 * lock. If the lock was taken, the dock configuration file is set up through
 * withDockConfigurationFile. If another instance holds the lock, default runs forward an open URL
 * built by urlToOpen to that instance over HTTP, while post-installation and pre-uninstallation
 * runs stop at once. Forwarding failures are logged and turned into a plain retry, so the caller's
 * loop decides how many attempts happen.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalShipDescriptor
import fleet.net.HttpClientApi
import fleet.preferences.fleetProperty
import fleet.preferences.isFleetTestMode
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun withHttpApiExclusivelyResult(
  scope: CoroutineScope,
  lockingResult: LockingResult,
  addressFile: Path?,
  runMode: RunMode,
  attempt: Int,
  retryPolicy: RetryPolicy,
  csrfTokenFile: Path?,
  shipScopeDeferred: Deferred<ShipScope>,
  recentShipsDeferred: Deferred<RecentShips>,
  host: String,
  port: Int,
  localShipDescriptor: LocalShipDescriptor,
  httpClientApi: HttpClientApi,
  localStorage: LocalStorage,
  dockPaths: DockPaths,
  dockExit: DockExit,
  protocolHandler: Deferred<FleetProtocolHandler>,
  body: suspend CoroutineScope.(exclusivityResult: ExclusivityResult) -> Unit,
  args: Array<String>,
  normalizedArgsDeferred: Deferred<Array<String>>,
): LoopStep = when (lockingResult) {
  LockingResult.Success -> {
    // On Success the caller must supply addressFile: it is asserted non-null here and passed both
    // as the file to manage and inside the action.
    withDockConfigurationFile(
      addressFile!!,
      DockConfigurationAction(
        csrfTokenFile,
        shipScopeDeferred,
        recentShipsDeferred,
        host,
        port,
        localShipDescriptor,
        httpClientApi,
        localStorage,
        dockPaths,
        dockExit,
        runMode,
        protocolHandler,
        addressFile,
        body,
      )
    )
  }
  LockingResult.Locked -> {
    // Only default runs try to reach the running instance; the two installer modes end with
    // FAILED, so the body runs once and the process exits.
    when (runMode) {
      is RunMode.PostInstallation -> {
        Exclusivity.log.error { "Another instance of Fleet is already running, this post-installation attempt will terminate without trying to forward its arguments to the already running instance" }
        LoopStep.InvokeBodyAndExit(ExclusivityResult.FAILED)
      }
      RunMode.PreUninstallation -> {
        Exclusivity.log.error { "Another instance of Fleet is already running, this pre-uninstallation attempt will terminate without trying to forward its arguments to the already running instance" }
        LoopStep.InvokeBodyAndExit(ExclusivityResult.FAILED)
      }
      RunMode.Default -> {
        // attempt and retryPolicy.times only feed this message; the counting itself is done by the
        // caller.
        if (!isFleetTestMode()) {
          val message = "Another instance of Fleet is already running, will try to forward open request to it, attempt #$attempt out of ${retryPolicy.times}]"
          Exclusivity.log.info { message }
          println(message)
        }
        // Both the address file and the CSRF token file are required here, and the token read back
        // is sent with the forwarded request. A failed Result, whether from reading the running
        // instance or from forwarding, reaches the onFailure below, is logged, and becomes
        // LoopStep.Retry() with its default policy.
        alredyRunningInstance(addressFile!!, csrfTokenFile!!).fold(
          onSuccess = { instance ->
            val instanceUrl = instance.address
            val csrfToken = instance.token
            val urlToOpenInAlreadyRunningInstance = urlToOpen(args, normalizedArgsDeferred, protocolHandler)
            Exclusivity.log.info("Address of the running instance is [$instanceUrl]")
            val httpClient = httpClientApi.httpClient()
            forwardRequest(httpClient, instanceUrl, csrfToken, urlToOpenInAlreadyRunningInstance).map { forwardingResult ->
              when (forwardingResult) {
                ForwardingResult.RequestSent -> {
                  LoopStep.InvokeBodyAndExit(ExclusivityResult.REQUEST_SENT)
                }
                // The running instance answered by shutting down, so the lock is tried again under
                // a delay-based policy instead of exiting.
                ForwardingResult.RequestedShutdown -> {
                  LoopStep.Retry(
                    RetryPolicy.WithDelay(
                      200,
                      100.milliseconds,
                    )
                  )
                }
              }
            }
          },
          onFailure = { ex ->
            Result.failure<LoopStep>(ex)
          }
        ).onFailure { t ->
          Exclusivity.log.error(t) { "Failed to forward open request to the already running instance of Fleet" }
        }.getOrElse { LoopStep.Retry() }
      }
    }
  }
}

/**
 * The first argument as is if the protocol handler accepts it, otherwise an open request built from the arguments.
 */
internal suspend fun urlToOpen(
  args: Array<String>,
  normalizedArgsDeferred: Deferred<Array<String>>,
  protocolHandler: Deferred<FleetProtocolHandler>,
): String =
  args.firstOrNull()?.takeIf { protocolHandler.await().accepts(it) }
  ?: buildString {
    append("fleet://open?")
    normalizedArgsDeferred.await()
      .mapIndexed { index, s ->
        "arg_${index}=${urlEncode(s)}"
      }
      .joinTo(this, separator = "&")
    // Resolving the empty path gives the process's current working directory.
    val pwd = Paths.get("").toAbsolutePath()
    append("&pwd=${urlEncode(pwd.toString())}")
    // workspace_id is appended only when the fleet.workspace.id property is set.
    fleetProperty("fleet.workspace.id")?.let { workspaceId ->
      append("&workspace_id=${urlEncode(workspaceId)}")
    }
  }
