/*
 * Drives the dock's HTTP API over loopback through a real client against a TestDock. withApi
 * starts dockHttpApi on port 0 with the CSRF token "secret" and a DockExit that records the exit
 * code, then hands each test an Api helper bound to the server's real address. The tests cover
 * launching and listing ships, per-ship commands, rejection of requests without the token or from
 * another origin, forwarded fleet URLs in normal and post-installation runs, the /fleet page
 * routes, and the /fleet-ws websocket.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.PostInstallationType
import fleet.dock.connectors.ShipPluginDescriptorSerializer
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.roots
import fleet.util.serialization.defaultJson
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class DockHttpApiTest {
  @TempDir
  lateinit var tmp: Path

  /**
   * Keeps the dock, the base URL and the deferred exit code together so tests can check the dock's
   * state as well as the HTTP replies.
   */
  private class Api(val dock: TestDock, val base: String, val exitCode: CompletableDeferred<Int>) {
    suspend fun get(path: String, block: HttpRequestBuilder.() -> Unit = {}): HttpResponse = testHttpClientApi.httpClient().get(base + path, block)

    /**
     * Sends the CSRF header unless token is false; the refusal test relies on that switch.
     */
    suspend fun post(path: String, body: String = "", token: Boolean = true, block: HttpRequestBuilder.() -> Unit = {}): HttpResponse =
      testHttpClientApi.httpClient().post(base + path) {
        if (token) header(fleetCSRFTokenHeaderName, "secret")
        setBody(body)
        block()
      }

    /**
     * Builds the launch request by hand. files is spliced in as raw JSON array items, so callers
     * pass quoted paths such as "\"/a\"".
     */
    suspend fun launch(id: String, files: String): HttpResponse {
      val descriptor = defaultJson.encodeToString(ShipPluginDescriptorSerializer(), dock.descriptor())
      return post("/ships/launch", """{"shipId":"$id","shipType":"workspace.local","shipParams":{"files":[$files]},"descriptor":$descriptor}""")
    }
  }

  /**
   * The 60 s timeout bounds the whole test, including the server shutdown done by use.
   */
  private fun withApi(runMode: RunMode = RunMode.Default, body: suspend CoroutineScope.(Api) -> Unit) = runBlocking {
    withTimeout(60_000) {
      withTestDock(tmp) { dock ->
        val code = CompletableDeferred<Int>()
        // Completes the deferred instead of leaving the process, so /quit can be checked through
        // exitCode.
        val dockExit = object : DockExit {
          override fun quit(exitCode: Int) {
            code.complete(exitCode)
          }

          override suspend fun join() = code.join()
        }
        val protocolHandler = FleetProtocolHandlerImpl(LocalWorkspaceParams.type, SupervisorShipParams.type, dock.dockPaths, "fleet")
        // Port 0 lets the system choose a free port; the base URL is built from realHost and
        // realPort after the server has started.
        dockHttpApi("127.0.0.1", 0, dock.shipScope, dock.localShipDescriptor, dock.recentShips, testHttpClientApi, "secret",
                    dock.localStorage, dock.dockPaths, dockExit, runMode, CompletableDeferred(protocolHandler)).use { http ->
          body(Api(dock, "http://${http.realHost}:${http.realPort}", code))
        }
      }
    }
  }

  @Test
  fun `launching ships`() = withApi { api ->
    val launched = api.launch("s1", "\"/a\"")
    assertEquals(HttpStatusCode.OK, launched.status)
    assertContains(launched.bodyAsText(), "\"workspaceHost\":\"127.0.0.1\"")
    // Reusing the id "s1" gives Conflict, and the reply carries the running ship's roots ["/a"]
    // rather than the requested "/b".
    val again = api.launch("s1", "\"/b\"")
    assertEquals(HttpStatusCode.Conflict, again.status)
    assertContains(again.bodyAsText(), "\"roots\":[\"/a\"]")
    assertEquals(HttpStatusCode.BadRequest, api.post("/ships/launch", "{bad").status)
    assertEquals(HttpStatusCode.OK, api.launch("s2", "\"/b\"").status)
    // /ships answers with a JSON object keyed by ship id.
    assertEquals(setOf("s1", "s2"), (defaultJson.parseToJsonElement(api.get("/ships").bodyAsText()) as Map<*, *>).keys)
    assertContains(api.get("/ships/s2").bodyAsText(), "\"roots\":[\"/b\"]")
    assertContains(api.get("/ships/s2/descriptor").bodyAsText(), "standin-ship")
    assertEquals(HttpStatusCode.NotFound, api.get("/ships/nope").status)
  }

  @Test
  fun `ship commands`() = withApi { api ->
    api.launch("s1", "\"/a\"")
    // The endpoint is refused without the token even though it is a GET; the next line sends the
    // header and gets a reply holding workspacePort.
    assertEquals(HttpStatusCode.Forbidden, api.get("/ships/s1/endpoint").status)
    assertContains(api.get("/ships/s1/endpoint") { header(fleetCSRFTokenHeaderName, "secret") }.bodyAsText(), "workspacePort")
    assertContains(api.post("/ships/s1/focus").bodyAsText(), "focus")
    assertContains(api.post("/ships/s1/showNotification", "\"hi\"").bodyAsText(), "hi")
    // The body must be a JSON string, so an unquoted hi is a BadRequest.
    assertEquals(HttpStatusCode.BadRequest, api.post("/ships/s1/showNotification", "hi").status)
    api.post("/ships/s1/openFiles", """["/c"]""")
    // openFiles adds "/c" after the existing root "/a" instead of replacing it.
    assertEquals(listOf("/a", "/c"), api.dock.shipScope.ships.value.getValue(ShipId("s1")).state.roots)
    assertContains(api.post("/ships/s1/perform", """{"command":"build","params":{"x":"1"}}""").bodyAsText(), "build")
    assertEquals(HttpStatusCode.NotFound, api.post("/ships/nope/focus").status)
    assertEquals(HttpStatusCode.OK, api.post("/ships/s1/shutdown").status)
    // Shutdown only starts the stop, so the test polls until the ship map is empty.
    withTimeout(5_000) { while (api.dock.shipScope.ships.value.isNotEmpty()) delay(20) }
  }

  @Test
  fun `unsafe and cross-origin requests are refused`() = withApi { api ->
    assertEquals(HttpStatusCode.Forbidden, api.post("/quit", token = false).status)
    // A foreign Origin or a cross-site Sec-Fetch-Site header alone is enough for Forbidden, even
    // on a GET.
    assertEquals(HttpStatusCode.Forbidden, api.get("/ships") { header("Origin", "http://example.com") }.status)
    assertEquals(HttpStatusCode.Forbidden, api.get("/ships") { header("Sec-Fetch-Site", "cross-site") }.status)
    assertEquals(HttpStatusCode.OK, api.post("/quit").status)
    // /quit leads the dock to call quit with exit code 0.
    assertEquals(0, api.exitCode.await())
  }

  @Test
  fun `forwarded URLs are opened or refused`() = withApi { api ->
    assertEquals(HttpStatusCode.NotImplemented, api.post("/handleFleetUrl", "https://example.com").status)
    assertEquals(HttpStatusCode.OK, api.post("/handleFleetUrl", "fleet://open?arg_0=%2Fx").status)
    withTimeout(10_000) { while (api.dock.shipScope.ships.value.values.none { it.state.roots == listOf("/x") }) delay(20) }
  }

  @Test
  fun `a post-installation run answers forwarded URLs with its consent`() =
    withApi(RunMode.PostInstallation(PostInstallationType.Optional, Caller.Toolbox)) { api ->
      val response = api.post("/handleFleetUrl", "fleet://open?arg_0=%2Fx")
      assertEquals(HttpStatusCode.NotImplemented, response.status)
      // In a post-installation run the URL is not handled; the reply reports consentToShutdown
      // instead, true here for the Optional type.
      assertEquals("""{"consentToShutdown":true}""", response.bodyAsText())
    }

  @Test
  fun `the fleet page and its routes`() = withApi { api ->
    assertContains(api.get("/fleet").bodyAsText(), "/fleet/ships")
    api.launch("s1", "\"/a\"")
    assertContains(api.get("/fleet/ships").bodyAsText(), "\"shipId\":\"s1\"")
    // rls-open needs the CSRF header like the other per-ship reads.
    assertEquals(HttpStatusCode.Forbidden, api.get("/fleet/ships/s1/rls-open").status)
    assertContains(api.get("/fleet/ships/s1/rls-open") { header(fleetCSRFTokenHeaderName, "secret") }.bodyAsText(), "openRls")
    assertEquals(HttpStatusCode.OK, api.put("/fleet/ships/s1/setGroup", """{"groupId":{"id":"g"}}""").status)
    // The local ship id is "dock", and the launched ship appears in recentShips only after a
    // while, hence the poll below.
    assertEquals("dock", api.get("/fleet/recentShips/localShipId").bodyAsText())
    withTimeout(5_000) { while (!api.get("/fleet/recentShips").bodyAsText().contains("\"s1\"")) delay(20) }
    api.post("/fleet/recentShips", """{"action":{"type":"pin","shipId":"s1"}}""") { contentType(ContentType.Application.Json) }
    assertContains(api.get("/fleet/recentShips").bodyAsText(), "\"pinned\":\"true\"")
    // Posting a fleet URL as plain text to /fleet opens it. The ship is already present when the
    // call returns, so no poll is needed here.
    api.post("/fleet", "fleet://open?arg_0=%2Fy") { contentType(ContentType.Text.Plain) }
    assertTrue(api.dock.shipScope.ships.value.values.any { it.state.roots == listOf("/y") })
  }

  @Test
  fun `the fleet websocket proxies to the ship`() = withApi { api ->
    api.launch("s1", "\"/a\"")
    // The first text frame carries the CSRF token; after that, a frame sent is expected back
    // unchanged.
    val session = testHttpClientApi.httpClient().webSocketSession(api.base.replace("http", "ws") + "/fleet-ws/s1")
    assertEquals("secret", (session.incoming.receive() as Frame.Text).readText())
    session.send("ping")
    assertEquals("ping", (session.incoming.receive() as Frame.Text).readText())
  }

  /**
   * PUT always sends the CSRF header and a JSON content type; the setGroup route is the only
   * caller.
   */
  private suspend fun Api.put(path: String, body: String): HttpResponse = testHttpClientApi.httpClient().put(base + path) {
    header(fleetCSRFTokenHeaderName, "secret")
    contentType(ContentType.Application.Json)
    setBody(body)
  }
}
