/*
 * Runs tasks through interpreter and checks their results and the stored state they leave. run
 * subscribes to a task, keeps the latest emitted Result and returns it once it is no longer
 * Loading. The tests cover login and the profile tree, refreshing a token that expires within a
 * day, and correcting a stored server time skew. They also cover an unknown token failing with
 * LoginRequired and article paging through the returned context.
 */
package com.dralalix.android

import com.dralalix.android.config.interpreter
import com.dralalix.android.config.store
import com.dralalix.android.model.AccessToken
import com.dralalix.android.screens.search.emptySearchFilter
import com.dralalix.android.model.UserCredentials
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.tasks.Task
import com.dralalix.functional.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import opoint.screens.toSearchQuery
import org.intelligentsia.hirondelle.date4j.DateTime
import java.util.TimeZone
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class TaskLayerTest {
    private fun <R> run(task: Task<out Result<*, R>>): Result<OpointApiError, R> {
        var last: Result<OpointApiError, R> = Result.Loading
        // Every emission overwrites last, so run returns the first value seen after the wait that
        // is not Loading.
        interpreter(task).subscribe { last = it }
        waitUntil { last !is Result.Loading }
        return last
    }

    @Test
    fun loginStoresTokenAndUserAndProfilesComeAsDepthFirstTree() {
        assert(run(Task.Login(UserCredentials("demo", "demo123"))) is Result.Success)
        assertNotNull(store.loadAccessToken())
        assertEquals("demo", store.loadUser()!!.name)
        val profiles = (run(Task.GetSearchProfiles) as Result.Success).value
        // Profiles come depth first: each level-0 profile is followed by its level-1 children.
        assertEquals(listOf("Energy" to 0, "Oil and gas" to 1, "Wind power" to 1, "Elections" to 0, "Nordic elections" to 1),
            profiles.take(5).map { it.name to it.level })
    }

    private fun login() = run(Task.Login(UserCredentials("demo", "demo123")))

    /**
     * The product is done in Long: 30 days is 2592000000 ms, more than an Int can hold.
     */
    private fun inDays(days: Int) = DateTime.forInstant(System.currentTimeMillis() + days * 86_400_000L, TimeZone.getDefault())

    @Test
    fun aTokenThatExpiresSoonIsRefreshedFirst() {
        login()
        // The stored token is set to expire one day from now; after the task it must expire more
        // than five days from now.
        store.saveAccessToken(store.loadAccessToken()!!.copy(expiration = inDays(1)))
        assertTrue(run(Task.GetSearchTags) is Result.Success)
        assertTrue(store.loadAccessToken()!!.expiration > inDays(5))
    }

    @Test
    fun aWrongSaltIsRetriedOnceAfterTheServerTime() {
        login()
        // A skew of 100000 is stored, and the run must bring it back to below 5 either way.
        store.saveServerTimeScrew(100_000)
        assertTrue(run(Task.GetSearchTags) is Result.Success)
        assertTrue(Math.abs(store.loadServerTimeScrew()) < 5)
    }

    @Test
    fun anUnknownTokenRequiresLogin() {
        login()
        store.saveAccessToken(AccessToken("unknown.token.value", inDays(30)))
        val result = run(Task.GetSearchTags)
        assertEquals(OpointApiError.LoginRequired, (result as Result.Failure).error)
    }

    @Test
    fun searchPagingContinuesFromTheContext() {
        login()
        val query = emptySearchFilter.toSearchQuery(false)
        val first = (run(Task.GetArticles(query)) as Result.Success).value
        assertEquals(10, first.articles.size)
        assertNotEquals("", first.nextPage)
        // The second request is the same query with its context set to the first page's nextPage.
        val next = (run(Task.GetArticles(query.copy(params = query.params.copy(context = first.nextPage)))) as Result.Success).value
        assertEquals(10, next.articles.size)
        // No article id from the first page may appear on the second.
        assertTrue(next.articles.none { a -> first.articles.any { it.articleId == a.articleId } })
    }
}
