// Stand-in for fleet.dock.connectors.IdMapReports: the event that maps the main machine id to the usage-statistics one.
package fleet.dock.connectors

import fleet.dock.connectors.fus.FusEvent

object IdMapReports {
  val report = FusEvent("id.map.report", "main_machine_id", "fus_machine_id")
}
