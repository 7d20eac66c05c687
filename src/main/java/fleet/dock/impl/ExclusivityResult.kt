package fleet.dock.impl

/** Outcome of [withHttpApiExclusively], passed to its body */
enum class ExclusivityResult {
  /**
   * Counterpart of REQUEST_SENT and FAILED; never produced by the Locked branch.
   */
  SUCCESS,

  /** Instance of the ship is already running, request was sent - will exit */
  REQUEST_SENT,

  /** Action failed, will proceed with termination */
  FAILED,
}
