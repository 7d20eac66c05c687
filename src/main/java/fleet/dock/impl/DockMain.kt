/*
 * Starts the dock process and decides whether it becomes the dock or only hands its arguments to
 * one that is already running. main wraps runDock in logging, a DockExit scope and a bounded
 * shutdown, then exits with the resulting code. runDock builds the shared HTTP client, paths,
 * storage and protocol handler, then asks withHttpApiExclusively for the HTTP API. The ship scope
 * and recent ships come from a lazy job that starts only when one of two lazy deferreds is first
 * awaited, so a start that only forwards never loads ships. runExclusiveDock nests usage
 * statistics, the region mapper and the ship tracker, and stays inside them until the dock quits.
 */
package fleet.dock.impl

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.impl.coroutines.FleetDebugProbesImpl
import fleet.dock.impl.network.LoggingTrustManager
import fleet.dock.impl.region.regionUrlMapper
import fleet.modules.jvm.JvmFleetModuleLayer
import fleet.modules.jvm.JvmFleetModuleLayerLoader
import fleet.net.HttpClientApi
import fleet.preferences.fleetProperty
import fleet.util.async.use
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import java.nio.file.Path
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.writeText
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Serves as the log folder and log file stem, as the product name for dock paths, and as the
 * dock's own ShipId.
 */
private const val productName = "dock"
private const val dockVersion = "1.0"
/**
 * Passed to withDockApi as the API version.
 */
internal const val dockApiVersion = "1"
/**
 * Key under which withFusAllowedStateFlow exposes a nullable flag; runExclusiveDock drops the
 * nulls before using it.
 */
private val fusAllowedKey = DockContextElement.Key<MutableStateFlow<Boolean?>>("fusAllowed")

/**
 * Starts the dock: the one instance per user serves the HTTP API and opens what the arguments ask;
 * a second start forwards its arguments to it. The process exits with the code the dock quits with.
 */
fun main(args: Array<String>) {
  val runMode = RunMode.parseFrom(args)
  val userHome = UserHome.getUserHome()
  // Computed outside withLogging because blockShutdown also needs it.
  val logsPath = getLogsDirectoryPath(userHome, productName)
  // The exit code is the value withLogging returns from the nested runBlocking and withDockExit
  // chain.
  val exitCode = withLogging(getConfigDirectoryPath(userHome, productName), logsPath, "$productName.log") { logger ->
    logger.info { "Dock $dockVersion starts in $runMode" }
    // String?.toBoolean treats an unset property as false, so probes are installed only on an
    // explicit true; otherwise blockShutdown gets null.
    val debugProbes = FleetDebugProbesImpl.takeIf { fleetProperty("fleet.dock.debugProbes").toBoolean() }?.also { it.install() }
    runBlocking(Dispatchers.Default) {
      withDockExit("DockExit") { dockExit ->
        blockShutdown(fleetProperty("fleet.dock.shutdownTimeout")?.toLong() ?: 10_000, logsPath, debugProbes) {
          runDock(args, runMode, logsPath, dockExit)
        }
      }
    }
  }
  // Called only after withLogging has returned.
  exitProcess(exitCode)
}

private suspend fun runDock(args: Array<String>, runMode: RunMode, logsPath: Path, dockExit: DockExit) = coroutineScope {
  // Without fleet.distribution.path, the layout is stubs/layout resolved against the working
  // directory.
  val layout = FleetDistributionLayout(Path.of(fleetProperty("fleet.distribution.path") ?: "stubs/layout").toAbsolutePath())
  val dockPaths = dockPaths(layout, logsPath, productName)
  // The !! throws if the dock paths define no heap dump path.
  setupHeapDumpPath(dockPaths.getPath(DockPathKeys.heapDumpPath)!!)
  val localStorage = LocalStorage.inDirectory(dockPaths.localStoragePath())
  val httpClient = HttpClient(CIO) {
    // Server certificates are checked by the JVM's default trust manager, wrapped so its decisions
    // go through LoggingTrustManager.
    engine { https { trustManager = LoggingTrustManager(defaultTrustManager()) } }
    install(WebSockets)
  }
  // Every caller of httpClient() gets this same client, which the finally block closes once.
  val httpClientApi = HttpClientApi { httpClient }
  val localShipDescriptor = LocalShipDescriptor(ShipId(productName), dockPaths.getPath(DockPathKeys.defaultShipDescriptorPath)!!)
  // Already complete. It is kept as a Deferred because the handlers and runExclusiveDock take one.
  val protocolHandler = CompletableDeferred<FleetProtocolHandler>(
    FleetProtocolHandlerImpl(LocalWorkspaceParams.type, SupervisorShipParams.type, dockPaths, "fleet"))
  val normalizedArgs = CompletableDeferred(normalizedArgs(args))
  // The ship scope is made only when this start becomes the dock, not when it forwards its arguments.
  val dockApi = CompletableDeferred<Pair<ShipScope, RecentShips>>()
  // LAZY keeps withDockApi from running until a deferred below calls start. A failure completes
  // dockApi exceptionally, so awaiting callers get the error instead of waiting forever.
  val dockApiJob = launch(start = CoroutineStart.LAZY) {
    runCatching {
      withDockApi(localShipDescriptor, JvmFleetModuleLayer(ModuleLayer.boot(), ShipId::class.java.classLoader), dockPaths,
                  httpClientApi, localStorage, dockVersion, dockApiVersion, machineId = null, setOf(ShipLayerSelector("ship")),
                  SupervisorShipParams.type, JvmFleetModuleLayerLoader, Dispatchers.Default) { shipScope, recentShips ->
        dockApi.complete(shipScope to recentShips)
        // Keeps the withDockApi block, and the ship scope it provides, open until the finally
        // block cancels this job.
        awaitCancellation()
      }
    }.onFailure { dockApi.completeExceptionally(it) }
  }
  // Calling start on a job that is already running does nothing. Whichever deferred is awaited
  // first starts withDockApi, and the other just waits for the same result.
  val shipScope = async(start = CoroutineStart.LAZY) { dockApiJob.start(); dockApi.await().first }
  val recentShips = async(start = CoroutineStart.LAZY) { dockApiJob.start(); dockApi.await().second }
  try {
    withHttpApiExclusively(args, normalizedArgs, shipScope, recentShips, dockPaths.getPath(DockPathKeys.cachesPathDeprecated)!!,
                           httpClientApi, localStorage, localShipDescriptor, dockPaths, dockExit, runMode, protocolHandler) { result ->
      when (result) {
        // Awaiting here starts the dock API if the exclusive setup has not already done so.
        ExclusivityResult.SUCCESS -> runExclusiveDock(args, normalizedArgs, runMode, layout, dockPaths, shipScope.await(), recentShips.await(),
                                                      httpClientApi, localShipDescriptor, protocolHandler, dockExit)
        // The arguments went to the running dock, so this start succeeded without becoming the
        // dock.
        ExclusivityResult.REQUEST_SENT -> dockExit.quit(0)
        ExclusivityResult.FAILED -> dockExit.quit(1)
      }
    }
    // The first quit wins: this one tells only of attempts that ran out before the body ran.
    dockExit.quit(1)
  }
  finally {
    // coroutineScope waits for every child, including lazy ones never started. Cancelling them
    // ends the awaitCancellation above and any unstarted deferred, so runDock can return.
    coroutineContext.cancelChildren()
    // Closed after the children are cancelled, so none of them is still using the client.
    httpClient.close()
  }
}

/**
 * The dock itself: usage statistics, the ship tracker, and what the run mode asks, until the dock quits.
 */
private suspend fun runExclusiveDock(
  args: Array<String>,
  normalizedArgs: Deferred<Array<String>>,
  runMode: RunMode,
  layout: FleetDistributionLayout,
  dockPaths: DockPaths,
  shipScope: ShipScope,
  recentShips: RecentShips,
  httpClientApi: HttpClientApi,
  localShipDescriptor: LocalShipDescriptor,
  protocolHandler: Deferred<FleetProtocolHandler>,
  dockExit: DockExit,
) = withFusAllowedStateFlow(fusAllowedKey) { fusAllowed ->
  val mainFusAllowed = MutableStateFlow(true)
  // mainFusAllowed starts as true and is overwritten by each non-null value of the shared flag.
  // Statistics are therefore allowed until a decision arrives.
  launch { fusAllowed.filterNotNull().collect { mainFusAllowed.value = it } }.use {
    regionUrlMapper(MutableStateFlow(fleetProperty("fleet.region") ?: ""), httpClientApi::httpClient).use { urlMapper ->
      dockFus(fleetProperty("fleet.fus.enabled").toBoolean(), dockPaths.getPath(DockPathKeys.cachesPathDeprecated)!!, httpClientApi,
              urlMapper, dockVersion, mainFusAllowed, ::anonymizedMachineId).use {
        // Defaults are 60000 and 300000 when the properties are unset; a non-numeric value makes
        // toLong throw.
        withShipTracker(shipScope, dockExit, fleetProperty("fleet.dock.idleTimeout")?.toLong() ?: 60_000,
                        fleetProperty("fleet.dock.firstShipWait")?.toLong() ?: 300_000) {
          when (runMode) {
            // Launched as a child, so the block reaches dockExit.join without waiting for the URL
            // to be handled.
            RunMode.Default -> launch {
              protocolHandler.await().handle(urlToOpen(args, normalizedArgs, protocolHandler), shipScope, recentShips, httpClientApi,
                                             localShipDescriptor.getDefaultShipDescriptor(), null)
            }
            is RunMode.PostInstallation -> {
              // Only a Toolbox caller gets the empty marker file, with its parent folders created.
              // A layout without that path writes nothing.
              if (runMode.caller == Caller.Toolbox) layout.installedViaToolboxPath?.createParentDirectories()?.writeText("")
              dockExit.quit(0)
            }
            RunMode.PreUninstallation -> {
              // Removes the marker if it exists. Like post-installation, this mode quits with 0 at
              // once.
              layout.installedViaToolboxPath?.deleteIfExists()
              dockExit.quit(0)
            }
          }
          // Holds the tracker block open until the dock quits; both install modes have already
          // quit just above.
          dockExit.join()
        }
      }
    }
  }
}

/** The arguments without the dock's own flags and their values. */
private fun normalizedArgs(args: Array<String>): Array<String> {
  val flags = setOf("--dockHost", "--dockPort")
  return args.filterIndexed { i, arg -> arg !in flags && args.getOrNull(i - 1) !in flags }.toTypedArray()
}

/**
 * A name-based UUID of product code, installation id and OS user name. The same three values
 * always give the same id.
 */
private fun anonymizedMachineId(productCode: String, installationId: String): String =
  UUID.nameUUIDFromBytes("$productCode:$installationId:${System.getProperty("user.name")}".toByteArray()).toString()

/**
 * init with a null KeyStore loads the JVM's default trust store. first() throws if the factory
 * yields no X509TrustManager.
 */
private fun defaultTrustManager(): X509TrustManager =
  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    .apply { init(null as KeyStore?) }
    .trustManagers.filterIsInstance<X509TrustManager>().first()
