/*
 * An immutable holder of the three style parts LibraryDetailSheet reads: colours for the sheet
 * surface, scrim and handle, shapes for the sheet and chips, and text styles.
 */
package com.mikepenz.aboutlibraries.ui.compose.style;

/**
 * The look of the licence screens: colours, shapes and text styles.
 */
public final class LibrariesStyle {
    public final DefaultVariantColors colors;
    public final DefaultVariantShapes shapes;
    public final DefaultVariantTextStyles textStyles;

    public LibrariesStyle(DefaultVariantColors colors, DefaultVariantShapes shapes, DefaultVariantTextStyles textStyles) {
        this.colors = colors;
        this.shapes = shapes;
        this.textStyles = textStyles;
    }
}
