// Stand-in for fleet.util.Os: the operating system this JVM runs on, read from os.name.
package fleet.util

class Os private constructor(val type: Type) {
  enum class Type { Windows, MacOS, Linux, Unknown }

  fun isMac(): Boolean = type == Type.MacOS
  fun isWindows(): Boolean = type == Type.Windows

  companion object {
    val INSTANCE: Os = System.getProperty("os.name").lowercase().let { name ->
      Os(when {
        name.startsWith("windows") -> Type.Windows
        name.startsWith("mac") -> Type.MacOS
        name.startsWith("linux") -> Type.Linux
        else -> Type.Unknown
      })
    }
  }
}
