/*
 * Outcome of a locking attempt: Success or Locked.
 */
package fleet.dock.impl

enum class LockingResult {
  Success, Locked
}
