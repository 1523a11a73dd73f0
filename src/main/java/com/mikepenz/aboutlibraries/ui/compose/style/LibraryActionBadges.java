/*
 * Immutable flags read by LibraryDetailSheet; a link shows only when its flag is true and the
 * library has a URL for it.
 */
package com.mikepenz.aboutlibraries.ui.compose.style;

/**
 * Which of a library's links the detail sheet offers: its source, its website, its licence.
 */
public final class LibraryActionBadges {
    public final boolean source;
    public final boolean website;
    public final boolean license;

    public LibraryActionBadges(boolean source, boolean website, boolean license) {
        this.source = source;
        this.website = website;
        this.license = license;
    }
}
