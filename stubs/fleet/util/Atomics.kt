// Stand-in for fleet.util.incrementAndGet: atomically adds one to an AtomicRef<Int> and returns the new value.
package fleet.util

import fleet.multiplatform.shims.AtomicRef

fun AtomicRef<Int>.incrementAndGet(): Int = updateAndGet { it + 1 }
