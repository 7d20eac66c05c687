/*
 * Builds resource paths for the bundled font files under one root and lists them in a fixed order,
 * adding the color emoji font only outside macOS and Windows. Every path is computed once, when
 * the object is first initialized.
 */
package fleet.dock.impl

import fleet.util.Os

object DockFontPaths {
  /**
   * Must stay above the font properties: they initialize top to bottom, and resolveFont would read
   * this field before it was assigned.
   */
  private val fontsResourcesPath = "/frontend/fonts"

  /**
   * Each value is the root joined with the relative name, e.g.
   * "JetBrainsMono/JetBrainsMono-Bold.ttf" becomes
   * "/frontend/fonts/JetBrainsMono/JetBrainsMono-Bold.ttf".
   */
  val JetBrainsMonoExtraBoldTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-ExtraBold.ttf")
  val JetBrainsMonoBoldTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-Bold.ttf")
  val JetBrainsMonoSemiBoldTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-SemiBold.ttf")
  val JetBrainsMonoMediumTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-Medium.ttf")
  val JetBrainsMonoRegularTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-Regular.ttf")
  val JetBrainsMonoLightTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-Light.ttf")
  val JetBrainsMonoExtraLightTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-ExtraLight.ttf")
  val JetBrainsMonoThinTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-Thin.ttf")
  val JetBrainsMonoExtraBoldItalicTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-ExtraBoldItalic.ttf")
  val JetBrainsMonoBoldItalicTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-BoldItalic.ttf")
  val JetBrainsMonoSemiBoldItalicTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-SemiBoldItalic.ttf")
  val JetBrainsMonoMediumItalicTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-MediumItalic.ttf")
  /**
   * The regular italic face maps to the file named just Italic, not RegularItalic.
   */
  val JetBrainsMonoRegularItalicTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-Italic.ttf")
  val JetBrainsMonoLightItalicTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-LightItalic.ttf")
  val JetBrainsMonoExtraLightItalicTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-ExtraLightItalic.ttf")
  val JetBrainsMonoThinItalicTTF: String = resolveFont("JetBrainsMono/JetBrainsMono-ThinItalic.ttf")

  val InterVariable: String = resolveFont("Inter/InterVariable.ttf")
  val InterVariableItalic: String = resolveFont("Inter/InterVariable-Italic.ttf")

  // Only listed on platforms other than macOS and Windows
  val NotoColorEmoji: String = resolveFont("NotoColorEmoji/NotoColorEmoji.ttf")

  /**
   * Returns 18 paths on macOS and Windows and 19 elsewhere; the monospace weights come first,
   * heaviest to lightest, upright then italic, followed by the two Inter files.
   */
  fun listFonts(): List<String> =
    buildList {
      add(JetBrainsMonoExtraBoldTTF)
      add(JetBrainsMonoBoldTTF)
      add(JetBrainsMonoSemiBoldTTF)
      add(JetBrainsMonoMediumTTF)
      add(JetBrainsMonoRegularTTF)
      add(JetBrainsMonoLightTTF)
      add(JetBrainsMonoExtraLightTTF)
      add(JetBrainsMonoThinTTF)
      add(JetBrainsMonoExtraBoldItalicTTF)
      add(JetBrainsMonoBoldItalicTTF)
      add(JetBrainsMonoSemiBoldItalicTTF)
      add(JetBrainsMonoMediumItalicTTF)
      add(JetBrainsMonoRegularItalicTTF)
      add(JetBrainsMonoLightItalicTTF)
      add(JetBrainsMonoExtraLightItalicTTF)
      add(JetBrainsMonoThinItalicTTF)
      add(InterVariable)
      add(InterVariableItalic)

      if (!Os.INSTANCE.isMac() && !Os.INSTANCE.isWindows()) {
        add(NotoColorEmoji)
      }
    }

  /**
   * Plain string joining with no existence check, so a misspelled name still yields a path.
   */
  private fun resolveFont(fontName: String): String {
    return "$fontsResourcesPath/$fontName"
  }
}
