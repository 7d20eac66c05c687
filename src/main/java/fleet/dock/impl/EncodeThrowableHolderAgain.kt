/*
 * Converts a throwable to its ThrowableHolder form, then encodes that as JSON.
 */
package fleet.dock.impl

import fleet.util.ThrowableHolder
import fleet.util.serialization.defaultJson

internal fun encodeThrowableHolderAgain(t: Throwable): String =
  defaultJson.encodeToString(ThrowableHolder.serializer(), t.toHolder())
