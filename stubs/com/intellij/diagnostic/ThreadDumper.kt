// Stand-in for com.intellij.diagnostic.ThreadDumper: a text dump of every live thread's stack in this JVM.
package com.intellij.diagnostic

object ThreadDumper {
  fun dumpThreadsToString(): String = buildString {
    for ((thread, stack) in Thread.getAllStackTraces()) {
      appendLine("\"${thread.name}\"${if (thread.isDaemon) " daemon" else ""} prio=${thread.priority} ${thread.state}")
      stack.forEach { frame -> appendLine("\tat $frame") }
      appendLine()
    }
  }
}
