/*
 * Holds the final text styles for row text (name, author, version, license, description), for the
 * sheet's title, meta and body, and for action chips. Each style is set once from a
 * fourteen-argument constructor by position.
 */
package com.mikepenz.aboutlibraries.ui.compose.style;

import androidx.compose.ui.text.TextStyle;

public final class DefaultVariantTextStyles {
    public final TextStyle actionChipTextStyle;
    public final TextStyle authorTextStyle;
    public final TextStyle descriptionTextStyle;
    public final TextStyle licenseTextStyle;
    public final TextStyle nameTextStyle;
    public final TextStyle sheetBodyTextStyle;
    public final TextStyle sheetMetaTextStyle;
    public final TextStyle sheetTitleTextStyle;
    public final TextStyle versionTextStyle;
    /**
     * Every argument has the same type, so order alone decides the mapping. The sheet title, meta
     * and body styles come from the tenth to twelfth arguments, and actionChipTextStyle comes from
     * the fourteenth argument, not from the sixth or seventh.
     */
    public DefaultVariantTextStyles(TextStyle nameTextStyle, TextStyle authorTextStyle, TextStyle versionTextStyle, TextStyle licenseTextStyle, TextStyle descriptionTextStyle, TextStyle actionChipTextStyle, TextStyle actionChipTextStyle$1, TextStyle licenseBadgeTextStyle, TextStyle sheetActionChipTextStyle, TextStyle sheetTitleTextStyle, TextStyle sheetMetaTextStyle, TextStyle sheetBodyTextStyle, TextStyle sheetLicenseBadgeTextStyle, TextStyle actionChipTextStyle$2) {
        this.nameTextStyle = nameTextStyle;
        this.authorTextStyle = authorTextStyle;
        this.versionTextStyle = versionTextStyle;
        this.licenseTextStyle = licenseTextStyle;
        this.descriptionTextStyle = descriptionTextStyle;
        this.sheetTitleTextStyle = sheetTitleTextStyle;
        this.sheetMetaTextStyle = sheetMetaTextStyle;
        this.sheetBodyTextStyle = sheetBodyTextStyle;
        this.actionChipTextStyle = actionChipTextStyle$2;
    }
}
