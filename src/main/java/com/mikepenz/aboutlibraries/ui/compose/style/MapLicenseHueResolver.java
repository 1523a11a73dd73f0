/*
 * Looks each licence key up in one map; UiExample wraps it in a palette fallback for the keys the
 * map lacks.
 */
package com.mikepenz.aboutlibraries.ui.compose.style;

import androidx.compose.ui.graphics.Color;

import java.util.Map;

/**
 * Gives the colours of an explicit map from licence key to colour, and null for other keys.
 */
public final class MapLicenseHueResolver implements LicenseHueResolver {
    /**
     * The map is kept as given, not copied.
     */
    public final Map<String, Color> colors;

    public MapLicenseHueResolver(Map<String, Color> colors) {
        this.colors = colors;
    }

    @Override
    public Color colorFor(String licenseKey) {
        return colors.get(licenseKey);
    }
}
