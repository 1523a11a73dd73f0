package com.mikepenz.aboutlibraries.ui.compose.style;

import androidx.compose.ui.graphics.Color;

/**
 * Picks the colour a licence is shown in.
 */
public interface LicenseHueResolver {
    /**
     * @return the colour for the licence key, or null for none
     */
    Color colorFor(String licenseKey);
}
