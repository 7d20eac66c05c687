package fleet.dock.impl

import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.createParentDirectories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Runs [body] with [LockingResult.Success] while this process holds the lock on [lockFile], or with
 * [LockingResult.Locked] when another one holds it. The lock is released when [body] returns.
 */
internal suspend fun <T> withFileLock(lockFile: Path, body: suspend CoroutineScope.(LockingResult) -> T): T {
  val channel = runInterruptible(Dispatchers.IO) {
    FileChannel.open(lockFile.createParentDirectories(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
  }
  return channel.use {
    // A lock held by this same process counts as held by another instance.
    val lock = try {
      channel.tryLock()
    }
    catch (_: OverlappingFileLockException) {
      null
    }
    try {
      coroutineScope { body(if (lock != null) LockingResult.Success else LockingResult.Locked) }
    }
    finally {
      lock?.release()
    }
  }
}
