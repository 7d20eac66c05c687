/*
 * Converts a throwable to a ThrowableHolder and encodes it as JSON text.
 */
package fleet.dock.impl

import fleet.util.ThrowableHolder
import fleet.util.serialization.defaultJson

internal fun encodeThrowableHolder(t: Throwable): String =
  defaultJson.encodeToString(ThrowableHolder.serializer(), t.toHolder())
