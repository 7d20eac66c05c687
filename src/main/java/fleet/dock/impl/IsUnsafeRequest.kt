/*
 * Adapts the isUnsafe extension on a Ktor request into a plain predicate object.
 */
package fleet.dock.impl

import fleet.net.isUnsafe
import io.ktor.server.request.ApplicationRequest

internal object IsUnsafeRequest : (ApplicationRequest) -> Boolean {
  override fun invoke(req: ApplicationRequest) = req.isUnsafe()
}
