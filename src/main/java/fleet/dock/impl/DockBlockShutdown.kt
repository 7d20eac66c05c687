/*
 * Runs a suspending block while a JVM shutdown hook waits on a Job, and removes the hook once the
 * block ends. The finally clause completes the Job whether the block returns or throws. If
 * shutdown begins first, the hook thread waits for that completion or the timeout. On timeout it
 * writes the dump files and then logs either their paths or the failure.
 */
package fleet.dock.impl

import com.intellij.diagnostic.ThreadDumper
import fleet.dock.impl.coroutines.FleetDebugProbes
import java.nio.file.Files
import java.nio.file.Path
import java.io.PrintStream
import java.time.LocalDateTime
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs [body] while a shutdown hook keeps the JVM alive for up to [timeout] ms waiting for it to finish.
 * If the wait times out, thread and coroutine dumps are written to [logsDirectoryPath].
 */
suspend fun <T> blockShutdown(
  timeout: Long,
  logsDirectoryPath: Path,
  debugProbes: FleetDebugProbes?,
  body: suspend CoroutineScope.() -> T,
): T {
  // Used only as a completion signal: the hook joins it, and the finally clause completes it.
  val job = Job()
  val hook = Thread(
    {
      runBlocking(Dispatchers.Default + CoroutineName("blockShutdown")) {
        // Null means the timeout ran out before join returned; Unit means the body finished, so
        // nothing is dumped.
        val completed = withTimeoutOrNull(timeout) { job.join() }
        if (completed == null) {
          // runCatching keeps any file or dump failure inside the hook thread, so it is logged
          // below instead of escaping.
          val dumpFilepaths = runCatching {
            val (threadDumpFilepath, coroutinesDumpFilepath) = run {
              val threadDump = ThreadDumper.dumpThreadsToString()
              // One timestamp is shared, so all files from one timeout carry the same prefix.
              val now = LocalDateTime.now()
              val threadDumpFilepath =
                logsDirectoryPath.resolve(now.toString() + "-shutdown-thread-dump.txt")
              threadDumpFilepath.writeText(threadDump)
              threadDumpFilepath to if (debugProbes != null) {
                run {
                  val coroutinesDumpFilepath =
                    logsDirectoryPath.resolve(now.toString() + "-shutdown-coroutines-dump.txt")
                  PrintStream(Files.newOutputStream(coroutinesDumpFilepath)).use { ps ->
                    debugProbes.dumpCoroutines(ps)
                  }

                  val coroutinesTreeFilepath =
                    logsDirectoryPath.resolve(now.toString() + "-shutdown-coroutines-tree.txt")
                  PrintStream(Files.newOutputStream(coroutinesTreeFilepath)).use { ps ->
                    debugProbes.dumpCoroutinesTree(out = ps)
                  }

                  // Only the coroutine dump path is returned for logging; the tree file path is
                  // not reported.
                  coroutinesDumpFilepath
                }
              }
              else {
                null
              }
            }
            threadDumpFilepath to coroutinesDumpFilepath
          }
          dumpFilepaths.onSuccess { (threadDumpFilepath, coroutinesDumpFilepath) ->
            val coroutinesDumpLog = if (coroutinesDumpFilepath != null) ", coroutines dump written to '$coroutinesDumpFilepath'" else ""
            BlockShutdown.logger.warn { "Timed out waiting for [body] to complete, thread dump written to '$threadDumpFilepath'$coroutinesDumpLog" }
          }
          dumpFilepaths.exceptionOrNull()?.let { ex ->
            BlockShutdown.logger.error(ex) {
              "Timed out waiting for [body] to complete, but we failed to collect dumps"
            }
          }
        }
      }
    }, "blockShutdown"
  )

  Runtime.getRuntime().addShutdownHook(hook)
  return try {
    coroutineScope(body)
  }
  finally {
    // Completing the job lets a waiting hook's join return, so shutdown can proceed without the
    // timeout.
    job.complete()
    // removeShutdownHook throws IllegalStateException once shutdown has begun; the hook is then
    // already running and ends on its own after complete.
    try {
      Runtime.getRuntime().removeShutdownHook(hook)
    }
    catch (_: IllegalStateException) {
    }
  }
}
