/*
 * Holds one color for each role across library rows, action chips, the detail sheet and license
 * badges, plus a LicenseHueResolver that can supply a color for each license. All fields are final
 * and set only in the constructor, so an instance is fixed once built. Colors are kept as plain
 * long values, not Color objects.
 */
package com.mikepenz.aboutlibraries.ui.compose.style;

public final class DefaultVariantColors {
    public final long actionFilledContainer;
    public final long actionFilledContent;
    public final long actionOutlineBorder;
    public final long actionOutlineContent;
    public final long licenseBadgeContainer;
    public final long licenseBadgeContent;
    /**
     * One implementation, PaletteFallbackLicenseHueResolver, returns null for a null or blank
     * license key, so a null result from this resolver is possible.
     */
    public final LicenseHueResolver licenseHueResolver;
    public final long rowBackground;
    public final long rowExpandedBackground;
    public final long rowOnBackground;
    public final long rowSubtleContent;
    public final long sheetDragHandle;
    public final long sheetScrim;
    public final long sheetSurface;
    public final long sheetSurfaceVariant;
    /**
     * Every argument but the resolver is a long, so swapping two color arguments still compiles
     * and silently moves a color to another role. Note that the sheet colors start at the tenth
     * argument, not the ninth.
     */
    public DefaultVariantColors(long rowBackgroundColor, long rowExpandedBackgroundColor, long rowOnBackgroundColor, long rowSubtleContentColor, long actionFilledContainerColor, long actionFilledContentColor, long actionOutlineBorderColor, long actionOutlineContentColor, long unusedColor, long sheetScrimColor, long sheetSurfaceColor, long sheetSurfaceVariantColor, long sheetDragHandleColor, LicenseHueResolver licenseHueResolver, long licenseBadgeColor, long licenseBadgeContentColor) {
        this.rowBackground = rowBackgroundColor;
        this.rowExpandedBackground = rowExpandedBackgroundColor;
        this.rowOnBackground = rowOnBackgroundColor;
        this.rowSubtleContent = rowSubtleContentColor;
        this.actionFilledContainer = actionFilledContainerColor;
        this.actionFilledContent = actionFilledContentColor;
        this.actionOutlineBorder = actionOutlineBorderColor;
        this.actionOutlineContent = actionOutlineContentColor;
        this.sheetScrim = sheetScrimColor;
        this.sheetSurface = sheetSurfaceColor;
        this.sheetSurfaceVariant = sheetSurfaceVariantColor;
        this.sheetDragHandle = sheetDragHandleColor;
        this.licenseHueResolver = licenseHueResolver;
        // The licenseBadgeColor parameter fills the licenseBadgeContainer field; the two names
        // differ.
        this.licenseBadgeContainer = licenseBadgeColor;
        this.licenseBadgeContent = licenseBadgeContentColor;
    }
}
