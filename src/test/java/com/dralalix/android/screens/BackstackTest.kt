/*
 * Checks Backstack, a chain of Item nodes linked by next and ended by End. screens() walks it from
 * the top. The tests cover push, drop and replaceCurrent, the errors these raise on an empty
 * stack, and how dropToOrCreate behaves. The same stack value is reused after each call, which
 * shows every operation returns a new stack and leaves stack unchanged.
 */
package com.dralalix.android.screens

import com.dralalix.android.model.FilterType
import com.dralalix.android.screens.search.ChannelSearchFilter
import com.dralalix.android.screens.search.CountrySearchFilter
import com.dralalix.android.screens.search.DateSearchFilter
import com.dralalix.android.screens.search.LanguageSearchFilter
import com.dralalix.android.screens.search.ProfileSearchFilter
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.android.screens.search.SourceSearchFilter
import com.dralalix.android.screens.search.TagSearchFilter
import com.dralalix.android.model.DateTimeValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class BackstackTest {
    private val filter = SearchFilter(
        emptyList(), TagSearchFilter(emptyList()),
        ProfileSearchFilter(emptyList(), emptyList()), CountrySearchFilter(emptyList(), emptyList()),
        ChannelSearchFilter(emptyList(), emptyList()), LanguageSearchFilter(emptyList(), emptyList()),
        SourceSearchFilter(emptyList(), emptyList()),
        DateSearchFilter(DateTimeValue.NotSelected, DateTimeValue.NotSelected)
    )
    private val home = Screen.Home(emptyList(), true)
    private val search = Screen.Search(filter, false)

    private fun Backstack.screens(): List<Screen> =
        generateSequence(this as? Backstack.Item) { it.next as? Backstack.Item }.map { it.screen }.toList()

    @Test
    fun pushDropAndReplaceWorkOnTheTop() {
        val stack = Backstack.End.push(home).push(search)
        assertEquals(listOf(search, home), stack.screens())
        assertEquals(listOf(home), stack.drop().screens())
        // replaceCurrent swaps only the top screen and keeps the rest; the lambda form builds the
        // new top from the old one.
        assertEquals(listOf(Screen.Settings, home), stack.replaceCurrent(Screen.Settings).screens())
        assertEquals(listOf(Screen.Search(filter, true), home),
            stack.replaceCurrent { (it as Screen.Search).copy(fromArticlesScreen = true) }.screens())
    }

    @Test(expected = IllegalStateException::class)
    fun dropOnAnEmptyStackThrows() {
        Backstack.End.drop()
    }

    @Test(expected = IllegalStateException::class)
    fun replaceOnAnEmptyStackThrows() {
        Backstack.End.replaceCurrent(home)
    }

    @Test
    fun dropToOrCreateDropsToTheSameScreenClassOrStartsAnew() {
        val stack = Backstack.End.push(home).push(search).push(Screen.ProfileFilter(filter, FilterType.Included))
        val newHome = Screen.Home(emptyList(), false)
        // Home is on the stack, so everything above it is dropped and it is replaced by the new
        // Home.
        assertEquals(listOf(newHome), stack.dropToOrCreate(newHome).screens())
        // Search sits below ProfileFilter, so ProfileFilter goes and the new Search takes its
        // place above home.
        assertEquals(listOf(Screen.Search(filter, true), home),
            stack.dropToOrCreate(Screen.Search(filter, true)).screens())
        // Login is not on the stack, so a fresh stack holding only Login is made, ending straight
        // in End.
        assertEquals(listOf(Screen.Login), stack.dropToOrCreate(Screen.Login).screens())
        assertSame(Backstack.End, (stack.dropToOrCreate(Screen.Login) as Backstack.Item).next)
    }
}
