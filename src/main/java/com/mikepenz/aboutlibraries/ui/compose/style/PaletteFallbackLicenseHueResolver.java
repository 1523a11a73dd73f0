/*
 * Maps a license key to a color: it asks the map-based delegate first and, if that gives nothing,
 * picks a palette entry from the key's hash. A null or blank key yields null without consulting
 * either source.
 */
package com.mikepenz.aboutlibraries.ui.compose.style;

import androidx.compose.ui.graphics.Color;

import java.util.List;

import kotlin.text.StringsKt;

public final class PaletteFallbackLicenseHueResolver implements LicenseHueResolver {
    public final List<Color> palette;
    public final MapLicenseHueResolver delegate;
    public PaletteFallbackLicenseHueResolver(MapLicenseHueResolver delegate, List<Color> palette) {
        this.delegate = delegate;
        this.palette = palette;
        // Rejected at construction because the modulo in colorFor needs a non-zero palette
        // size.
        if (palette.isEmpty()) {
            throw new IllegalArgumentException("LicensePalette must not be empty");
        }
    }

    @Override
    public Color colorFor(String licenseKey) {
        if (licenseKey == null || StringsKt.isBlank(licenseKey)) return null;
        // Checked first so that an explicit map entry always wins over the hashed palette pick.
        Color fromMap = delegate.colorFor(licenseKey);
        if (fromMap != null) return fromMap;
        // String.hashCode is deterministic, so the same key always gets the same entry; for
        // example, "a" hashes to 97, and 97 % 12 = 1 with a twelve-color palette.
        int idx = Math.abs(licenseKey.hashCode()) % palette.size();
        return palette.get(idx);
    }
}
