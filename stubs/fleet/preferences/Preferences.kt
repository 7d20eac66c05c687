// Stand-in for fleet.preferences: settings read from JVM system properties.
package fleet.preferences

fun fleetProperty(name: String): String? = System.getProperty(name)

fun isFleetTestMode(): Boolean = fleetProperty("fleet.test.mode").toBoolean()

object FleetFromSourcesPaths {
  /** Set by the fleet.fromSources property: the dock runs from a source checkout, not an installation. */
  fun isRunningFromSources(): Boolean = fleetProperty("fleet.fromSources").toBoolean()
}
