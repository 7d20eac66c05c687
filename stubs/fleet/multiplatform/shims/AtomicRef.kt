// Stand-in for fleet.multiplatform.shims.AtomicRef: an atomic reference, here the JVM's.
package fleet.multiplatform.shims

import java.util.concurrent.atomic.AtomicReference

class AtomicRef<T>(value: T) : AtomicReference<T>(value)
