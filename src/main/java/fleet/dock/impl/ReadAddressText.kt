/*
 * Reads the whole address file as UTF-8 text on every invocation, unparsed.
 */
package fleet.dock.impl

import java.nio.file.Path
import kotlin.io.path.readText

internal class ReadAddressText(private val addressFile: Path) : () -> String {
  override fun invoke(): String {
    return addressFile.readText()
  }
}
