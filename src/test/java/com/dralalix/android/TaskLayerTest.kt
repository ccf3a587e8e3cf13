package com.dralalix.android

import com.dralalix.android.config.interpreter
import com.dralalix.android.config.store
import com.dralalix.android.model.Filter
import com.dralalix.android.model.UserCredentials
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.tasks.Task
import com.dralalix.functional.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class TaskLayerTest {
    private fun <R> run(task: Task<out Result<*, R>>): Result<OpointApiError, R> {
        var last: Result<OpointApiError, R> = Result.Loading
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
        assertEquals(listOf("Energy" to 0, "Oil and gas" to 1, "Wind power" to 1, "Elections" to 0, "Nordic elections" to 1, "Television" to 0),
            profiles.map { it.name to it.level })
    }
}
