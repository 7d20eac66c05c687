// Stand-in for fleet.reporting.shared.tracing: tracing is not collected here, so spans only run their block.
package fleet.reporting.shared.tracing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

@Suppress("UNUSED_PARAMETER")
inline fun <T> span(name: String, body: () -> T): T = body()

@Suppress("UNUSED_PARAMETER")
suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
