package com.dralalix.android.screens

/**
 * An immutable linked list: End is the empty stack, and Item holds the top screen.
 */
sealed class Backstack {
    object End : Backstack()

    class Item(
        val screen: Screen,
        val next: Backstack
    ) : Backstack()
}
