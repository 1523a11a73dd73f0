/*
 * Holds the four shapes for the sheet, action chips and license tokens, each set once from the
 * constructor's arguments by position.
 */
package com.mikepenz.aboutlibraries.ui.compose.style;

import androidx.compose.ui.graphics.Shape;

public final class DefaultVariantShapes {
    public final Shape actionChipShape;
    public final Shape licenseTokenShape;
    public final Shape sheetLicenseShape;
    public final Shape sheetShape;
    /**
     * actionChipShape comes from the fifth argument and licenseTokenShape from the seventh, not
     * from their same-named neighbours.
     */
    public DefaultVariantShapes(Shape rowShape, Shape actionChipShape, Shape buttonShape, Shape sheetShape, Shape actionChipShape$1, Shape licenseTokenShape, Shape licenseTokenShape$1, Shape sheetLicenseTokenShape) {
        this.sheetShape = sheetShape;
        this.actionChipShape = actionChipShape$1;
        this.licenseTokenShape = licenseTokenShape$1;
        this.sheetLicenseShape = sheetLicenseTokenShape;
    }
}
