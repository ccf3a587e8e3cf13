/*
 * Two constants, Excluded and Included; ordinals follow declaration order, Excluded first.
 */
package com.dralalix.android.model

enum class FilterType {
    Excluded,
    Included,
}
