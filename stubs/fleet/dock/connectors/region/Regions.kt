// Stand-in for fleet.dock.connectors.region: the regions a user can select, by their external ids.
package fleet.dock.connectors.region

data class Region(val externalId: String)

object Regions {
  val china = Region("china")
}
