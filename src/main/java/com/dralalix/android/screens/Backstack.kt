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

fun Backstack.replaceCurrent(screen: Screen): Backstack {
    return when (this) {
        // Throws on an empty stack, because there is no current screen to replace.
        Backstack.End -> throw IllegalStateException("Can't replace screen in empty backstack")
        is Backstack.Item -> Backstack.Item(screen, next)
    }
}

/**
 * Builds the new top from the current screen; next is reused unchanged.
 */
fun Backstack.replaceCurrent(replace: (Screen) -> Screen): Backstack {
    return when (this) {
        Backstack.End -> throw IllegalStateException("Can't replace screen in empty backstack")
        is Backstack.Item -> Backstack.Item(replace(screen), next)
    }
}

fun Backstack.push(screen: Screen): Backstack {
    // The old stack becomes the tail as it is, so pushing never copies items.
    return Backstack.Item(screen, this)
}

fun Backstack.drop(): Backstack {
    return when (this) {
        Backstack.End -> throw IllegalStateException("Can't drop item from empty backstack")
        is Backstack.Item -> next
    }
}

// Drops screens until one of the same class is on top and replaces it;
// if none is found, the screen becomes the only item of a new backstack.
fun Backstack.dropToOrCreate(screen: Screen): Backstack {
    return when (this) {
        Backstack.End -> Backstack.Item(screen, Backstack.End)
        is Backstack.Item -> {
            // Exact class match: a subclass or superclass of the screen's class does not stop the
            // drop.
            if (this.screen::class.java == screen::class.java) {
                replaceCurrent(screen)
            } else {
                // Recursion goes one level deeper for each screen dropped.
                drop().dropToOrCreate(screen)
            }
        }
    }
}
