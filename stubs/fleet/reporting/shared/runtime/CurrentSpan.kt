// Stand-in for fleet.reporting.shared.runtime: there is no tracing here, so the current span is always absent.
package fleet.reporting.shared.runtime

val currentSpan: Any? get() = null
