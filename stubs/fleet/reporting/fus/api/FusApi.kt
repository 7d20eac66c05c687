// Stand-in for fleet.reporting.fus.api: the usage-statistics API whose event logger the dock logs its events through.
package fleet.reporting.fus.api

fun interface FusEventLogger {
  fun log(eventId: String, machineId: String?, data: Map<String, String>)
}

class FusApi(val eventLogger: FusEventLogger)
