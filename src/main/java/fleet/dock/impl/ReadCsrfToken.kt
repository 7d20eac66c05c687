/*
 * Reads the whole CSRF token file as UTF-8 text on every invocation, unparsed.
 */
package fleet.dock.impl

import java.nio.file.Path
import kotlin.io.path.readText

internal class ReadCsrfToken(private val csrfTokenFile: Path) : () -> String {
  override fun invoke(): String {
    return csrfTokenFile.readText()
  }
}
