// Stand-in for fleet.dock.connectors.fus: the dock's usage-statistics kinds, product code and events, logged through an event logger.
package fleet.dock.connectors.fus

import fleet.reporting.fus.api.FusEventLogger

enum class FusApiKind {
  Main, Map;

  val recorderId: String get() = name.uppercase()
}

enum class ProductCode { fleet }

class FusEvent(val id: String, vararg val fields: String)

/** Logs [event] with one value per field; [machineId], if given, is logged with it. */
fun logDock(event: FusEvent, eventLogger: FusEventLogger, machineId: String?, vararg values: String) {
  eventLogger.log(event.id, machineId, event.fields.zip(values).toMap())
}
