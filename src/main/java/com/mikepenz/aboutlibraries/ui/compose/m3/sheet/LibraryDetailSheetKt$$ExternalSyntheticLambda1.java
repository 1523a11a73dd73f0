package com.mikepenz.aboutlibraries.ui.compose.m3.sheet;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.mikepenz.aboutlibraries.ui.compose.style.LibrariesStyle;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * variant picks one of two bodies: 0 draws DefaultDragHandle unless Compose allows skipping,
 * and 1 always draws it as a forced restart.
 */
public final class LibraryDetailSheetKt$$ExternalSyntheticLambda1 implements Function2 {
    public final byte variant;
    public final LibrariesStyle style;

    public LibraryDetailSheetKt$$ExternalSyntheticLambda1(LibrariesStyle librariesStyle) {
        this.variant = 0;
        this.style = librariesStyle;
    }

    public LibraryDetailSheetKt$$ExternalSyntheticLambda1(LibrariesStyle librariesStyle, int changedFlags) {
        this.variant = 1;
        this.style = librariesStyle;
    }

    @Override
    public Object invoke(Object composerArg, Object changedArg) {
        GapComposer composer = (GapComposer) composerArg;
        Integer changed = (Integer) changedArg;
        switch (this.variant) {
            case 0: {
                int changedValue = changed;
                // (changed & 3) != 2 is false only when the low two bits are 10; for example,
                // changed 2 gives arguments false and 0, and changed 3 gives true and 1.
                if (composer.shouldExecute((changedValue & 3) != 2, changedValue & 1)) {
                    LibraryDetailSheetKt.DefaultDragHandle(this.style, composer, 0);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default:
                // Restart path: updateChangedFlags(1) forces the call instead of letting it skip.
                LibraryDetailSheetKt.DefaultDragHandle(this.style, composer, RecomposeScopeImplKt.updateChangedFlags(1));
                return Unit.INSTANCE;
        }
    }
}
