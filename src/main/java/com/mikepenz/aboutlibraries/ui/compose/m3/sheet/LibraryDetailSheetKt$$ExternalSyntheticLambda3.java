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
 * Replays LibraryDetailSheet with the captured arguments when Compose restarts the group; f$10
 * holds the caller's original changed flags.
 */
public final class LibraryDetailSheetKt$$ExternalSyntheticLambda3 implements Function2 {
    public final Library f$0;
    public final Function0 f$1;
    public final LibrariesStyle f$2;
    public final Modifier f$3;
    public final LibraryActionBadges f$5;
    public final SheetState f$6;
    public final Function2 f$7;
    public final Function2 f$8;
    public final int f$10;

    /**
     * Arguments are stored in order, but there are no f$4 or f$9 fields, so field indices do not
     * match parameter positions.
     */
    public LibraryDetailSheetKt$$ExternalSyntheticLambda3(Library library, Function0 function0, LibrariesStyle librariesStyle, Modifier modifier, LibraryActionBadges libraryActionBadges, SheetState sheetState, Function2 titleContent, Function2 bodyContent, int i) {
        this.f$0 = library;
        this.f$1 = function0;
        this.f$2 = librariesStyle;
        this.f$3 = modifier;
        this.f$5 = libraryActionBadges;
        this.f$6 = sheetState;
        this.f$7 = titleContent;
        this.f$8 = bodyContent;
        this.f$10 = i;
    }

    @Override
    public Object invoke(Object composerArg, Object changedArg) {
        GapComposer composer = (GapComposer) composerArg;
        // The low bit is ORed in as the force flag; the changed argument passed to invoke is not
        // used.
        int changed = RecomposeScopeImplKt.updateChangedFlags(this.f$10 | 1);
        LibraryDetailSheetKt.LibraryDetailSheet(this.f$0, this.f$1, this.f$2, this.f$3, this.f$5, this.f$6, this.f$7, this.f$8, composer, changed);
        return Unit.INSTANCE;
    }
}
