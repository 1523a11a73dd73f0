@file:JvmName("ColorBoxing")

package com.mikepenz.aboutlibraries.ui.compose.style

import androidx.compose.ui.graphics.Color

/**
 * Boxes a packed colour (as ColorKt.Color returns it) into a [Color] object, for Java callers,
 * which can't reach a value class's constructor. The nullable return type is what keeps it boxed.
 */
@JvmName("box")
fun box(value: Long): Color? = Color(value.toULong())
