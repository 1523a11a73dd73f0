/*
 * Holds the arguments of one FileNameFormatDialog call. When invoked with a composer, it calls
 * ToggleListItemKt.FileNameFormatDialog again with those arguments and ignores the changed value
 * it receives.
 */
package com.norroto.shizucallrecorder.ui.common;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.norroto.shizucallrecorder.services.callDetection.CallDetectionMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class FileNameFormatDialogLambda implements Function2 {
    public final String format;
    public final CallDetectionMode mode;
    public final Function1 onConfirm;
    public final Function0 onDismiss;
    /**
     * Kept as a short, so the int given to the constructor is cut to its low 16 bits; the OR in
     * invoke widens it back to an int.
     */
    public final short changedFlags;

    public FileNameFormatDialogLambda(String format, CallDetectionMode mode, Function1 onConfirm, Function0 onDismiss, int changedFlags) {
        this.format = format;
        this.mode = mode;
        this.onConfirm = onConfirm;
        this.onDismiss = onDismiss;
        this.changedFlags = (short) changedFlags;
    }

    @Override
    public Object invoke(Object composerArg, Object changedArg) {
        GapComposer composer = (GapComposer) composerArg;
        // Sets the lowest bit before updateChangedFlags; stored flags 0 become 1 and 4 become 5,
        // while a value that already has the bit set is unchanged.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        ToggleListItemKt.FileNameFormatDialog(this.format, this.mode, this.onConfirm, this.onDismiss, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
