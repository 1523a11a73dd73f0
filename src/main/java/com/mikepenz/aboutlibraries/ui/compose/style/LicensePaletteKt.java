/*
 * Builds fixed twelve-color lists for light and dark themes in a static initializer that runs
 * once, when the class is first loaded. Each entry is a color packed into a long and passed to
 * Compose's Color factory, then boxed so it fits a Color array. listOf then wraps that array as a
 * list in array order. Both public lists are final, so their contents are settled before any code
 * can read them.
 */
package com.mikepenz.aboutlibraries.ui.compose.style;

import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class LicensePaletteKt {
    /**
     * Twelve dark-theme entries; final and assigned once in the static block below.
     */
    public static final List DarkNormalLicensePalette;
    /**
     * Twelve light-theme entries; final and assigned once in the static block below.
     */
    public static final List LightNormalLicensePalette;

    static {
        // Index order matters to any consumer that picks a color by position, such as a hash taken
        // modulo the list size. A key keeps its color only while the order and the count of twelve
        // stay the same; for example, a non-negative hash of 30 lands on index 30 % 12 = 6.
        Color[] lightNormalColors = new Color[12];
        // ColorKt.Color takes the color packed into a long. ColorBoxing.box turns that result into
        // a Color object so that it can be stored in the Color array.
        lightNormalColors[0] = ColorBoxing.box(ColorKt.Color(4285343961L));
        lightNormalColors[1] = ColorBoxing.box(ColorKt.Color(4280110808L));
        lightNormalColors[2] = ColorBoxing.box(ColorKt.Color(4278413729L));
        lightNormalColors[3] = ColorBoxing.box(ColorKt.Color(4279203438L));
        lightNormalColors[4] = ColorBoxing.box(ColorKt.Color(4279599165L));
        lightNormalColors[5] = ColorBoxing.box(ColorKt.Color(4283268111L));
        lightNormalColors[6] = ColorBoxing.box(ColorKt.Color(4290007817L));
        lightNormalColors[7] = ColorBoxing.box(ColorKt.Color(4290920716L));
        lightNormalColors[8] = ColorBoxing.box(ColorKt.Color(4290321436L));
        lightNormalColors[9] = ColorBoxing.box(ColorKt.Color(4290648157L));
        lightNormalColors[10] = ColorBoxing.box(ColorKt.Color(4288814255L));
        lightNormalColors[11] = ColorBoxing.box(ColorKt.Color(4281549141L));
        // listOf keeps the array order, so list index i holds lightNormalColors[i], and the list
        // size is the twelve set by the array.
        LightNormalLicensePalette = CollectionsKt.listOf(lightNormalColors);

        Color[] unassignedColors = new Color[12];
        unassignedColors[0] = ColorBoxing.box(ColorKt.Color(4283178389L));
        unassignedColors[1] = ColorBoxing.box(ColorKt.Color(4280171146L));
        unassignedColors[2] = ColorBoxing.box(ColorKt.Color(4278995566L));
        unassignedColors[3] = ColorBoxing.box(ColorKt.Color(4279455306L));
        unassignedColors[4] = ColorBoxing.box(ColorKt.Color(4279522093L));
        unassignedColors[5] = ColorBoxing.box(ColorKt.Color(4281750292L));
        unassignedColors[6] = ColorBoxing.box(ColorKt.Color(4286067983L));
        unassignedColors[7] = ColorBoxing.box(ColorKt.Color(4286328082L));
        unassignedColors[8] = ColorBoxing.box(ColorKt.Color(4286520605L));
        unassignedColors[9] = ColorBoxing.box(ColorKt.Color(4287107895L));
        unassignedColors[10] = ColorBoxing.box(ColorKt.Color(4285536885L));
        unassignedColors[11] = ColorBoxing.box(ColorKt.Color(4279179050L));
        CollectionsKt.listOf(unassignedColors);

        // Uses the same twelve-slot layout as the light list, so any index that is valid for one
        // theme is also valid for the other.
        Color[] darkNormalColors = new Color[12];
        darkNormalColors[0] = ColorBoxing.box(ColorKt.Color(4291081725L));
        darkNormalColors[1] = ColorBoxing.box(ColorKt.Color(4287874557L));
        darkNormalColors[2] = ColorBoxing.box(ColorKt.Color(4286436348L));
        darkNormalColors[3] = ColorBoxing.box(ColorKt.Color(4284410580L));
        darkNormalColors[4] = ColorBoxing.box(ColorKt.Color(4287033260L));
        darkNormalColors[5] = ColorBoxing.box(ColorKt.Color(4292475293L));
        darkNormalColors[6] = ColorBoxing.box(ColorKt.Color(4294759245L));
        darkNormalColors[7] = ColorBoxing.box(ColorKt.Color(4294747557L));
        darkNormalColors[8] = ColorBoxing.box(ColorKt.Color(4294812847L));
        darkNormalColors[9] = ColorBoxing.box(ColorKt.Color(4294551764L));
        darkNormalColors[10] = ColorBoxing.box(ColorKt.Color(4293962748L));
        darkNormalColors[11] = ColorBoxing.box(ColorKt.Color(4287931320L));
        DarkNormalLicensePalette = CollectionsKt.listOf(darkNormalColors);

        Color[] unassignedColors2 = new Color[12];
        unassignedColors2[0] = ColorBoxing.box(ColorKt.Color(4292728574L));
        unassignedColors2[1] = ColorBoxing.box(ColorKt.Color(4290763774L));
        unassignedColors2[2] = ColorBoxing.box(ColorKt.Color(4290438909L));
        unassignedColors2[3] = ColorBoxing.box(ColorKt.Color(4288280292L));
        unassignedColors2[4] = ColorBoxing.box(ColorKt.Color(4290508752L));
        unassignedColors2[5] = ColorBoxing.box(ColorKt.Color(4292475293L));
        unassignedColors2[6] = ColorBoxing.box(ColorKt.Color(4294829706L));
        unassignedColors2[7] = ColorBoxing.box(ColorKt.Color(4294888138L));
        unassignedColors2[8] = ColorBoxing.box(ColorKt.Color(4294888915L));
        unassignedColors2[9] = ColorBoxing.box(ColorKt.Color(4294692840L));
        unassignedColors2[10] = ColorBoxing.box(ColorKt.Color(4294299902L));
        unassignedColors2[11] = ColorBoxing.box(ColorKt.Color(4291548641L));
        CollectionsKt.listOf(unassignedColors2);
    }
}
