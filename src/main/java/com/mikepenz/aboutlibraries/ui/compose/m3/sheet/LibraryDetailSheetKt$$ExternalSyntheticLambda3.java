/*
 * Captures every argument of one LibraryDetailSheet call so that Compose can call it again later
 * with a fresh composer. All fields are final and set once in the constructor. invoke ignores the
 * changed value it receives and rebuilds the flags from the stored ones, so each restart sees the
 * caller's original flags rather than whatever the restart passes in.
 */
package com.mikepenz.aboutlibraries.ui.compose.m3.sheet;

import androidx.compose.material3.SheetState;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.mikepenz.aboutlibraries.entity.Library;
import com.mikepenz.aboutlibraries.ui.compose.style.LibrariesStyle;
import com.mikepenz.aboutlibraries.ui.compose.style.LibraryActionBadges;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Replays LibraryDetailSheet with the captured arguments when Compose restarts the group;
 * changedFlags holds the caller's original changed flags.
 */
public final class LibraryDetailSheetKt$$ExternalSyntheticLambda3 implements Function2 {
    public final Library library;
    public final Function0 onDismiss;
    public final LibrariesStyle style;
    public final Modifier modifier;
    public final LibraryActionBadges badges;
    public final SheetState sheetState;
    public final Function2 titleContent;
    public final Function2 bodyContent;
    /**
     * Stored exactly as the caller gave it; the low bit is only added at invoke time, so the
     * captured value itself never changes.
     */
    public final int changedFlags;

    public LibraryDetailSheetKt$$ExternalSyntheticLambda3(Library library, Function0 onDismiss, LibrariesStyle style, Modifier modifier, LibraryActionBadges badges, SheetState sheetState, Function2 titleContent, Function2 bodyContent, int changedFlags) {
        this.library = library;
        this.onDismiss = onDismiss;
        this.style = style;
        this.modifier = modifier;
        this.badges = badges;
        this.sheetState = sheetState;
        this.titleContent = titleContent;
        this.bodyContent = bodyContent;
        this.changedFlags = changedFlags;
    }

    @Override
    public Object invoke(Object composerArg, Object changedArg) {
        GapComposer composer = (GapComposer) composerArg;
        // ORing 1 sets the lowest bit before updateChangedFlags adjusts the flags; for example,
        // stored flags 6 become 7 before that call.
        int changed = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        // Arguments go back in the order they were captured: library, onDismiss, style and
        // modifier, then badges, sheetState and the title and body lambdas, with the composer and
        // flags last.
        LibraryDetailSheetKt.LibraryDetailSheet(this.library, this.onDismiss, this.style, this.modifier, this.badges, this.sheetState, this.titleContent, this.bodyContent, composer, changed);
        return Unit.INSTANCE;
    }
}
