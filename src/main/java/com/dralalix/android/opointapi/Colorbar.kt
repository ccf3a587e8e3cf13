/*
 * Wraps the list of ColorbarItem entries under a single item field.
 */
package com.dralalix.android.opointapi

data class Colorbar(
        val item: List<ColorbarItem>
)
