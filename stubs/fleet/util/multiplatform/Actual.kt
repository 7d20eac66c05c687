// Stand-in for fleet.util.multiplatform.Actual: marks a function as the platform implementation of the named one.
package fleet.util.multiplatform

annotation class Actual(val name: String)
