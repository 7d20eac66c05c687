/*
 * Builds a text dump of the live coroutine job hierarchy from the kotlinx-coroutines debug probes.
 * printCoroutinesTree maps each recorded Job to its name, state and trace, then picks root jobs,
 * or the given scope alone. treePresentation turns each root into an immutable tree with
 * descendant counts, and printTrees walks those trees recursively. Depending on two flags, it
 * merges equal trees and folds single-child nodes that have no debug info into one line.
 * coroutinesTreesHelpMessage explains the output conventions that the same two flags turn on.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fleet.dock.impl.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.debug.internal.DebugProbesImpl

/**
 * The help text lists the conventions that printTrees applies: the first two always, and the
 * others only when their flag is set.
 */
fun coroutinesTreesHelpMessage(
  deduplicateTrees: Boolean,
  collapseTrivialBranches: Boolean,
): String = buildString {
  append("- Coroutines are printed from parent to child")
  appendLine()
  append("- Each node is prefixed by a number of its descendants")
  appendLine()
  if (deduplicateTrees) {
    append("- Trees that have the same hierarchy/state/trace are merged together (xN)")
    appendLine()
  }
  if (collapseTrivialBranches) {
    append("- Coroutines that do not have meaningful debug info and have only one child are collapsed (=>)")
    appendLine()
  }
}

fun printCoroutinesTree(
  scope: Job? = null,
  out: Appendable,
  deduplicateTrees: Boolean,
  collapseTrivialBranches: Boolean,
) {
  // Coroutines with no Job in their context are dropped. The name is read from the job's own
  // context when the job is a CoroutineScope, otherwise from the recorded context. If two entries
  // share a Job, associate keeps the last one.
  val debugInfos = DebugProbesImpl.dumpCoroutinesInfo()
    .filter { debugInfo -> debugInfo.context[Job.Key] != null }
    .associate { debugInfo ->
      debugInfo.context[Job.Key]!! to DebugInfo(
        ((debugInfo.context[Job.Key] as? CoroutineScope)?.coroutineContext ?: debugInfo.context)[CoroutineName.Key]?.name,
        debugInfo.state,
        DebugProbesImpl.enhanceStackTraceWithThreadDump(
          debugInfo,
          debugInfo.lastObservedStackTrace,
        ).ifEmpty {
          // An empty trace becomes null, so printTrees prints no frames for that node.
          null
        },
      )
    }

  // With a scope, only that job's subtree is printed, even if it has a parent. Otherwise every
  // recorded job is walked up to its root, and the set merges roots shared by sibling coroutines.
  val rootJobs: Set<Job> = scope?.let { scope -> setOf(scope) } ?: debugInfos.keys.map { job ->
    rootJob(job)
  }.toSet()

  val trees = rootJobs.map { rootJob ->
    treePresentation(rootJob, debugInfos)
  }

  printTrees(
    out,
    trees,
    deduplicateTrees,
    collapseTrivialBranches,
  )
}

/**
 * The sequence follows parent links until it reaches null, so last() is the topmost ancestor; a
 * job with no parent is its own root.
 */
private fun rootJob(job: Job): Job = generateSequence(job) { it.parent }.last()

private fun treePresentation(
  job: Job,
  debugInfos: Map<Job, DebugInfo>,
  visited: MutableSet<Job> = mutableSetOf(),
): TreePresentation = when {
  // add returns false for a job already seen in this walk, so a repeated child becomes a
  // placeholder leaf instead of being expanded again. Each root starts with a fresh visited set.
  visited.add(job) -> {
    val debugInfo = debugInfos[job]
    // Children are included even when they have no debug info; their debugInfo is then null.
    val children = job.children.map { childJob ->
      treePresentation(childJob, debugInfos, visited)
    }.toList()
    // For example, two children with 3 and 0 descendants give 2 + 3 = 5.
    TreePresentation(
      jobString(job),
      debugInfo,
      descendantsCount = children.size + children.sumOf { h ->
        h.descendantsCount
      },
      children,
    )
  }
  else -> {
    TreePresentation(
      "JOB TREE IS NOT A TREE, ALREADY VISITED THIS NODE",
      null,
      0,
      listOf(),
    )
  }
}

/**
 * Prints [trees] to [out]. With [deduplicateTrees], identical trees are printed once and prefixed with xN.
 * With [collapseTrivialBranches], nodes without debug info that have a single child are chained with " => ".
 */
private fun printTrees(
  out: Appendable,
  trees: List<TreePresentation>,
  deduplicateTrees: Boolean,
  collapseTrivialBranches: Boolean,
  branch: List<TrivialNode> = emptyList(),
  indentLevel: Int = 0,
) {
  val groupedTrees: Map<TreePresentation, Int> = when {
    // Grouping uses data-class equality, so trees merge only when the job string, the debug info
    // and every child are equal.
    deduplicateTrees -> trees.groupBy { t -> t }.mapValues { (_, instances) -> instances.size }
    else -> trees.associateWith { 1 }
  }
  for ((tree, duplicates) in groupedTrees) {
    val nextRecursionLevel = indentLevel + 1

    // A collapsed node prints nothing itself. It joins branch, and its single child is handled at
    // the same indent level, so a chain such as A => B => C ends up on one line.
    if (collapseTrivialBranches && tree.debugInfo == null && tree.children.size == 1) {
      printTrees(
        out,
        tree.children,
        deduplicateTrees,
        collapseTrivialBranches,
        branch + TrivialNode(tree.jobString, duplicates),
        indentLevel,
      )
    }
    else {
      indent(out, indentLevel)

      when {
        tree.descendantsCount > 0 -> out.append("- ${tree.descendantsCount} ")
        else -> out.append("- ")
      }
      // Counts multiply along the collapsed chain: a node seen x2 under a collapsed parent seen x3
      // prints x6.
      val allDuplicates: Int = branch.fold(1) { acc, node -> acc * node.duplicates } * duplicates
      if (allDuplicates > 1) {
        out.append("x$allDuplicates ")
      }
      tree.debugInfo?.coroutineName?.let { coroutineName ->
        out.append("\"$coroutineName\":")
      }
      // The result reads like "- 5 x2 \"name\":A => B/STATE".
      branch.forEach {
        out.append(it.jobString)
        out.append(" => ")
      }
      out.append(tree.jobString)
      tree.debugInfo?.let {
        out.append("/${tree.debugInfo.coroutineState}")
      }
      out.appendLine()
      tree.debugInfo?.lastObservedStackTrace?.let {
        printTrace(out, indentLevel, it)
      }
      // branch is reset, so collapsing starts over for the children one level deeper.
      printTrees(
        out,
        tree.children,
        deduplicateTrees,
        collapseTrivialBranches,
        emptyList(),
        nextRecursionLevel
      )
    }
  }
}

/**
 * Each frame gets the node's indent followed by a tab.
 */
private fun printTrace(out: Appendable, indentLevel: Int, trace: List<StackTraceElement>) {
  trace.forEach { frame ->
    indent(out, indentLevel)
    out.appendLine("\tat $frame")
  }
}

private fun jobString(job: Job): String {
  val full = job.toString()
  val index = full.lastIndexOf("}@")
  val toTheLeftOfAt = if (index != -1) full.substring(0, index) else ""

  val leftBracketIndex = toTheLeftOfAt.lastIndexOf('{')
  val state = when {
    index != -1 && leftBracketIndex != -1 -> full.substring(leftBracketIndex, index + 1)
    else -> null
  }

  return job::class.simpleName + state
}

/**
 * One space per level.
 */
private fun indent(out: Appendable, level: Int) {
  out.append(" ".repeat(level))
}

/**
 * One job and its subtree, as printed; equal trees (by value) are merged when deduplicating.
 */
private data class TreePresentation(
  val jobString: String,
  val debugInfo: DebugInfo?,
  val descendantsCount: Int,
  val children: List<TreePresentation>,
)

/**
 * A collapsed node carried down to the next printed line, with its duplicate count.
 */
private data class TrivialNode(
  val jobString: String,
  val duplicates: Int,
)
