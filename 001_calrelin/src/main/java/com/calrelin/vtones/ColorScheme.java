/*
 * Static palette of colour roles used when drawing screens. Each role takes its value from Colors,
 * so many roles share one colour, such as black or white. Changing one constant here affects only
 * that role, and the footer text and header stand out in red. A selected row is drawn as white
 * text on a medium green background.
 */
package com.calrelin.vtones;

public class ColorScheme {
  static final int colorText = Colors.black;
  static final int colorTitle = Colors.black;
  static final int colorMenu = Colors.black;
  static final int colorDivider = Colors.black;
  static final int colorHint = Colors.black;
  static final int colorSoftKeyText = Colors.black;
  static final int colorFooterText = Colors.red;
  static final int colorSelection = Colors.black;
  static final int colorHighlight = Colors.black;
  static final int colorCaption = Colors.black;
  static final int colorHeader = Colors.red;
  static final int colorFooterBackground = Colors.white;
  static final int colorBackground = Colors.white;
  static final int colorSeparator = Colors.black;
  static final int colorSelectedRowText = Colors.white;
  static final int colorTextMuted = Colors.white;
  static final int colorSelectedRowBackground = Colors.mediumGreen;
  static final int colorBorder = Colors.white;
  static final int colorScrollThumb = Colors.darkGray;
  static final int colorScrollTrack = Colors.lightGray;
}
