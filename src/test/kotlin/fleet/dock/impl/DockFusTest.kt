/*
 * Tests dockFus in runTest's virtual time. When reporting is off, it returns NoOpFusApi. When it
 * is on, it appends JSON lines to fus/Map.jsonl under the caches folder, first after ten seconds
 * and then every twelve hours.
 */
package fleet.dock.impl

import fleet.reporting.fus.impl.NoOpFusApi
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.test.*
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.*
import org.junit.jupiter.api.io.TempDir

class DockFusTest {
  /**
   * The last lambda builds an id as "recorder:salt", so the check below can pair the MAIN and FUS
   * machine ids by their shared salt.
   */
  private fun fus(on: Boolean, caches: Path) =
    dockFus(on, caches, testHttpClientApi, { it }, "1.0", MutableStateFlow(true)) { recorder, salt -> "$recorder:$salt" }

  @Test
  fun `reporting on records the id map report after 10 s, then every 12 h, and off gives NoOpFusApi`(@TempDir tmp: Path) = runTest {
    assertSame(NoOpFusApi, fus(false, tmp).use { it })
    val map = tmp.resolve("fus/Map.jsonl")
    fus(true, tmp).use {
      // At 9 s nothing has been written yet. The later delay ends at 12 h 11 s, past the reports
      // at 10 s and 12 h 10 s, so exactly two records are expected.
      delay(9.seconds)
      assertFalse(map.exists())
      delay(12.hours + 2.seconds)
    }
    val records = map.readLines().map { Json.parseToJsonElement(it).jsonObject }
    assertEquals(2, records.size)
    assertEquals("id.map.report", records[0]["event"]!!.jsonPrimitive.content)
    val data = records[0]["data"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }
    assertEquals("FUS:" + data["main_machine_id"]!!.removePrefix("MAIN:"), data["fus_machine_id"])
  }
}
