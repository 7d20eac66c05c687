/*
 * Stores byte values as files under a root directory, mapping each dotted key and version to a
 * nested ".json" path. get reads the nested path first, then falls back to a flat file in the
 * root. Missing files stay silent, while other read errors are logged. put creates the file and
 * its parent directories before writing, and logs failures instead of throwing. remove returns the
 * old bytes before deleting.
 */
package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.reporting.shared.tracing.span
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

internal class DirectoryLocalStorage(
  private val path: Path,
) : LocalStorage {
  // Every dot-separated part of the key but the last becomes a directory; the file name carries the version.
  private fun keyToPath(key: LocalStorageKey): Path {
    // For example, key "a.b.c" with version "2" resolves to root/a/b/c.2.json. A key with no dots
    // puts the file directly in the root.
    val splitKey = key.key.split('.')
    var p = path
    for (el in splitKey.dropLast(1)) p = p.resolve(el)
    return p.resolve("${splitKey.last()}.${key.version}.json")
  }

  fun writeFile(path: Path, content: ByteArray) {
    // Without CREATE, these options fail on a missing file, which is why put creates the file
    // first.
    path.writeBytes(content, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
  }


  override fun get(key: LocalStorageKey): ByteArray? {
    return span("localStorage.get") {
      val lastTry = runCatching {
        keyToPath(key).readBytes()
      }.recoverCatching {
        // Flat file in the storage root; version "0" has no version suffix.
        val filePath = if (key.version == "0") "${key.key}.json" else "${key.key}.${key.version}.json"
        path.resolve(filePath).readBytes()
      }.onFailure {
        if (it !is NoSuchFileException) {
          LocalStorageInDirectory.logger.warn { "Can't read value by key $key due to $it" }
        }
      }
      // Any failure, including a missing file, becomes null.
      lastTry.getOrNull()
    }
  }

  override fun remove(key: LocalStorageKey): ByteArray? {
    val json = keyToPath(key)
    val result = runCatching {
      json.readBytes()
    }
    runCatching {
      json.deleteIfExists()
    }
    // Only the nested path is read and deleted. Delete errors are ignored, and null is returned if
    // the read failed.
    return result.getOrNull()
  }

  override fun put(key: LocalStorageKey, value: ByteArray) {
    span("localStorage.put") {
      val json = keyToPath(key)
      try {
        if (!json.exists()) {
          json.createParentDirectories().createFile()
        }
        writeFile(json, value)
      }
      catch (e: Exception) {
        LocalStorageInDirectory.logger.warn(e) { "Can't put value by key $key" }
      }
    }
  }
}
