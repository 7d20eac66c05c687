/*
 * Adds a traced factory for directory-backed LocalStorage to the companion and holds the logger
 * that DirectoryLocalStorage uses.
 */
package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.reporting.shared.tracing.span
import fleet.util.logging.KLoggers
import java.nio.file.Path

fun LocalStorage.Companion.inDirectory(path: Path): LocalStorage = span("LocalStorage.inDirectory") { DirectoryLocalStorage(path) }

internal object LocalStorageInDirectory {
  val logger = KLoggers.logger(LocalStorageInDirectory::class)
}
