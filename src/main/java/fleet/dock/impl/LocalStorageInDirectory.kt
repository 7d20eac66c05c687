package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.reporting.shared.tracing.span
import java.nio.file.Path

/**
 * Only builds the storage inside a tracing span; directories are created on the first put.
 */
fun LocalStorage.Companion.inDirectory(path: Path): LocalStorage = span("LocalStorage.inDirectory") { DirectoryLocalStorage(path) }
