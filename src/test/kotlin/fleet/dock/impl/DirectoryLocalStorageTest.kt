/*
 * Checks the directory-backed LocalStorage. A key named "a.b.c" with version "1" is stored as the
 * nested file a/b/c.1.json. Reads fall back to the flat names a.b.c.1.json and, for version "0",
 * p.q.json. remove returns the last value and deletes the file.
 */
package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class DirectoryLocalStorageTest {
  @Test
  fun `keys are nested files, read with flat fallbacks`(@TempDir tmp: Path) {
    val storage = LocalStorage.inDirectory(tmp)
    val key = LocalStorageKey("a.b.c", "1")
    assertNull(storage.get(key))
    tmp.resolve("a.b.c.1.json").writeText("flat")
    tmp.resolve("p.q.json").writeText("v0")
    assertEquals("flat", storage.get(key)?.decodeToString())
    assertEquals("v0", storage.get(LocalStorageKey("p.q", "0"))?.decodeToString())
    // Writing the longer value first checks that an overwrite truncates the file; a leftover tail
    // would make the nested file read "newger" instead of "new".
    storage.put(key, "longer".encodeToByteArray())
    storage.put(key, "new".encodeToByteArray())
    val nested = tmp.resolve("a/b/c.1.json")
    assertEquals("new", nested.readText())
    assertEquals("new", storage.get(key)?.decodeToString())
    assertEquals("new", storage.remove(key)?.decodeToString())
    assertFalse(nested.exists())
    assertNull(storage.remove(key))
  }
}
