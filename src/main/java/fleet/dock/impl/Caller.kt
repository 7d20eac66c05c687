/*
 * Tells who launched the process from the --caller argument, keeping unrecognised names as
 * Unknown.
 */
package fleet.dock.impl

public sealed class Caller {
  public data object Toolbox : Caller()
  public data class Unknown(val name: String) : Caller()
  public data object Unspecified : Caller()

  public companion object {
    public fun fromString(s: String): Caller {
      return when (s) {
        "toolbox" -> Toolbox
        else -> Unknown(s)
      }
    }
    /**
     * A null flag value from readFlag gives Unspecified rather than Unknown.
     */
    public fun parseFrom(args: Array<String>): Caller = args.asList().readFlag("--caller")?.let(
      Caller::fromString
    ) ?: Unspecified
  }
}
