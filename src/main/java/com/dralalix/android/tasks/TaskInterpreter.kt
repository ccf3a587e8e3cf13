/*
 * Turns each Task into an RxJava Observable of Result by calling the matching logic function with
 * the shared api and store. Login goes straight to run; every other handled task first passes
 * through ensureAndRun, which checks the stored access token and refreshes it when it expires
 * within two days. ensureAndRun then hands off to requestAndHandleSuspiciousToken, which retries
 * the request once after syncing server time when the server reports a SuspiciousToken. All paths
 * end in run, which keys work by task.toString() in runningTasks so that matching requests share
 * one Observable that emits Loading and then the result on the injected scheduler.
 */
package com.dralalix.android.tasks

import com.dralalix.android.logic.ensureServerTimeScrewTask
import com.dralalix.android.logic.getAccessControlTask
import com.dralalix.android.logic.getArticlesTask
import com.dralalix.android.logic.getChannelsTask
import com.dralalix.android.logic.getChartsTask
import com.dralalix.android.logic.getCountriesTask
import com.dralalix.android.logic.getLanguageTask
import com.dralalix.android.logic.getSearchProfilesTask
import com.dralalix.android.logic.getSearchTagsTask
import com.dralalix.android.logic.getSourceTask
import com.dralalix.android.logic.getWatcherTask
import com.dralalix.android.logic.deleteArticlesTask
import com.dralalix.android.logic.deleteProfileTask
import com.dralalix.android.logic.loginTask
import com.dralalix.android.logic.refreshTokenTask
import com.dralalix.android.logic.saveNewProfileTask
import com.dralalix.android.logic.sortArticles
import com.dralalix.android.logic.sortTagsTask
import com.dralalix.android.logic.tagArticleTask
import com.dralalix.android.logic.untagArticleTask
import com.dralalix.android.opointapi.ApiConfig
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Either
import com.dralalix.functional.Result
import com.dralalix.functional.observable
import com.dralalix.functional.observableResult
import com.dralalix.functional.toResult

import opoint.Store

import org.intelligentsia.hirondelle.date4j.DateTime

import rx.Observable
import rx.Scheduler
import rx.schedulers.Schedulers

import java.util.HashMap
import java.util.TimeZone

/**
 * The task interpreter, it executes every request in an io thread
 * and then observes the result on the given scheduler.
 */
public class TaskInterpreter(private val api: ApiConfig,
                             private val store: Store,
                             private val scheduler: Scheduler) {

    /**
     * This Map helps to keep note of which task was already started and then return the same
     */
    private val runningTasks: HashMap<String, Observable<out Any?>> = hashMapOf()

    /**
     * Login skips the token check and calls run directly. Any task type not matched here throws
     * the RuntimeException synchronously from invoke instead of returning an Observable.
     */
    public operator fun <R> invoke(task: Task<out Result<*, R>>): Observable<Result<OpointApiError, R>> = when (task) {
        is Task.Login -> run(task) { loginTask(api, store, task.credentials) }
        is Task.GetSearchProfiles -> ensureAndRun(task) { getSearchProfilesTask(api, store) }
        is Task.GetSearchTags -> ensureAndRun(task) { getSearchTagsTask(api, store) }
        is Task.GetChannels -> ensureAndRun(task) { getChannelsTask(task.channels, task.filters, api, store) }
        is Task.GetCountries -> ensureAndRun(task) { getCountriesTask(task.countries, task.filters, api, store) }
        is Task.GetLanguages -> ensureAndRun(task) { getLanguageTask(task.languages, task.filters, api, store) }
        is Task.GetSources -> ensureAndRun(task) { getSourceTask(task.sources, task.filters, api, store) }
        is Task.GetArticles -> ensureAndRun(task) { getArticlesTask(task.query, api, store) }
        is Task.GetCharts -> ensureAndRun(task) { getChartsTask(task.query, api, store) }
        is Task.GetWatcher -> ensureAndRun(task) { getWatcherTask(task.watchIds, api, store) }
        is Task.TagArticle -> ensureAndRun(task) { tagArticleTask(task.articleTagModel, task.tagWeight, task.tagId, api, store) }
        is Task.UntagArticle -> ensureAndRun(task) { untagArticleTask(task.articleTagModel, task.tagId, api, store) }
        is Task.SortTag -> ensureAndRun(task) { sortTagsTask(task.sort, api, store) }
        is Task.NewProfile -> ensureAndRun(task) { saveNewProfileTask(task.query, task.title, api, store) }
        is Task.DeleteProfile -> ensureAndRun(task) { deleteProfileTask(task.profileId, api, store) }
        is Task.SortArticles -> ensureAndRun(task) { sortArticles(task.tagId, task.articles, api, store) }
        is Task.DeleteArticles -> ensureAndRun(task) { deleteArticlesTask(task.articles, api, store) }

        is Task.GetAccessControl -> ensureAndRun(task) { getAccessControlTask(api, store) }

        else -> throw RuntimeException("Task.GetSearchProfiles exception")
    }

    /**
     * Used to execute the tasks which need to login
     * Before executing the main task it checks that an access token is stored and it tries to refresh the token if it
     * expires in less than 2 days, then executes the requested task
     */
    private fun <R> ensureAndRun(task: Task<out Any?>, action: () -> Either<OpointApiError, out Any?>): Observable<Result<OpointApiError, R>> {
        // A null token means no login has been stored, so the request is not attempted and the
        // else branch returns LoginRequired.
        val token = this.store.loadAccessToken()
        if (token != null) {
            // 172800000 ms is 48 hours. For example, a token expiring 30 hours from now is earlier
            // than now plus 48 hours, so it is refreshed. A token expiring in 3 days is used as
            // is.
            val shouldRefresh = token.expiration < DateTime.forInstant(System.currentTimeMillis() + 172800000, TimeZone.getDefault())
            val tokenResult = if (shouldRefresh) {
                // Wrapping the blocking refresh call in create defers it until subscription, which
                // happens on the io scheduler. Exceptions thrown by the refresh reach subscribers
                // through onError.
                val refreshTokenObservable = Observable.create<Either<OpointApiError, out Any?>> {
                    try {
                        it.onNext(refreshTokenTask(api, store));
                        it.onCompleted();
                    } catch (e: Throwable) {
                        it.onError(e);
                    }
                };

                refreshTokenObservable
                        .subscribeOn(Schedulers.io())
                        .flatMap { either ->
                            if (either is Either.Left) {
                                // When the refresh fails, the main action never runs. An
                                // ExpiredToken from the refresh is reported as LoginRequired, and
                                // any other error is passed through unchanged.
                                observable<Result<OpointApiError, R>> {
                                        Result.Failure(
                                                if (either.value is OpointApiError.ExpiredToken) OpointApiError.LoginRequired else either.value
                                        )
                                };
                            } else {
                                // A successful refresh continues with the normal request path,
                                // including the suspicious-token retry.
                                requestAndHandleSuspiciousToken<R>(task, action);
                            }
                        }
            } else {
                // The token is valid for at least two more days, so the request runs without a
                // refresh.
                requestAndHandleSuspiciousToken(task, action)
            }
            return tokenResult;
        } else {
            // This path emits only the failure, with no leading Loading item, unlike the
            // Observables built by run.
            return Observable.just<Result<OpointApiError, R>>(Result.Failure(OpointApiError.LoginRequired))
                    .subscribeOn(Schedulers.io())
        }

    }

    /**
     * This method takes care of the case in which the request returns
     * a suspicious token error.
     * If this happens we ask for the new server time and retry the request
     */
    private fun <R> requestAndHandleSuspiciousToken(task: Task<out Any?>, action: () -> Either<OpointApiError, out Any?>): Observable<Result<OpointApiError, R>> {
        // run may hand back the Observable already cached for an equal task string instead of
        // starting new work.
        val request = run<Result<OpointApiError, R>>(task, action)
        val requestObs = request.subscribeOn(Schedulers.io())
        // flatMap sees every emission, including the leading Loading. Loading is not a Failure, so
        // it reaches the final else branch and is forwarded with a cast.
        val output = requestObs.flatMap {
            when (it) {
                is Result.Failure -> when (it.error) {
                    is OpointApiError.ExpiredToken ->
                        observable { Result.Failure(OpointApiError.LoginRequired) };
                    is OpointApiError.SuspiciousToken -> {
                        // Fetching server time is deferred and error-wrapped the same way as the
                        // token refresh in ensureAndRun.
                        val serverTimeRequest = Observable.create<Either<OpointApiError, out Any?>> {
                            try {
                                it.onNext(ensureServerTimeScrewTask(api, store))
                                it.onCompleted()
                            } catch (e: Throwable) {
                                it.onError(e);
                            }
                        }
                        val serverTimeObs = serverTimeRequest.subscribeOn(Schedulers.io())
                        // If the server-time call returns Left, that error becomes the result and
                        // no retry is made. Otherwise the original task is run a second time.
                        val safeOutObs = serverTimeObs.flatMap { either ->
                            when (either) {
                                is Either.Left ->
                                    either.observableResult()
                                else -> {
                                    // The retry goes through run again, so it is keyed and shared
                                    // like the first attempt.
                                    val retryRequest = run<Result<OpointApiError, R>>(task, action)
                                    retryRequest.subscribeOn(Schedulers.io()).flatMap {
                                        // The retry is final: a second SuspiciousToken or an
                                        // ExpiredToken both become LoginRequired, which limits the
                                        // retry to one.
                                        observable {
                                                when (it) {
                                                    is Result.Failure -> when (it.error) {
                                                        is OpointApiError.SuspiciousToken ->
                                                            Result.Failure(OpointApiError.LoginRequired);
                                                        is OpointApiError.ExpiredToken ->
                                                            Result.Failure(OpointApiError.LoginRequired);

                                                        else -> Result.Failure(it.error)
                                                    }
                                                    else -> it
                                                }
                                        }
                                    }
                                }
                            }
                        }
                        safeOutObs
                    }
                    else -> observable { Result.Failure(it.error) }
                }
                else -> observable { it as Result<OpointApiError, R> }
            }
        }
        // The returned stream carries Loading, then either the first result or the outcome of the
        // server-time sync and retry.
        return output;
    }

    /**
     * Ensure only once execution of each task by caching the
     * already executed (or running) tasks
     *
     * @param task to be executed
     * @param action action as the task will be executed
     */
    @Synchronized
    internal fun <T> run(task: Task<out Any?>, action: () -> Either<out Any?, out Any?>): Observable<T> {
        // The map lookup, insertion and removal all run under the same lock, through @Synchronized
        // here and synchronized(this) in the callbacks. Tasks whose toString values match share a
        // single entry.
        val runningTask = runningTasks.get(task.toString());
        if (runningTask == null) {
            // The Either from the action is converted with toResult. A thrown exception becomes
            // onError instead of a Failure result.
            val taskObservable = Observable.create<Result<Any?, Any?>> {
                try {
                    val r = action().toResult()
                    it.onNext(r);
                    it.onCompleted()
                } catch(e: Throwable) {
                    it.onError(e)
                }
            }

            // Subscribers see Loading first. The work runs on io and results are delivered on the
            // injected scheduler. The map entry is removed on completion or error, so a later
            // identical call starts new work. share with cache(1) lets late subscribers receive
            // the last emitted item instead of triggering the action again.
            val result = taskObservable.startWith(Result.Loading).subscribeOn(Schedulers.io())
                    .observeOn(scheduler)
                    .doOnTerminate { synchronized(this) { runningTasks.remove(task.toString()) } }
                    .doOnError { synchronized(this) { runningTasks.remove(task.toString()) } }
                    .share()
                    .cache(1)

            // The cached Observable is stored before anything subscribes, so a concurrent
            // identical call waits on the lock and then finds this entry.
            runningTasks.put(task.toString(), result);
        }
        val obs = runningTasks.get(task.toString()) as Observable<T>
        // Subscribing at once with empty handlers starts the work even if the caller never
        // subscribes. Errors on this subscription are ignored.
        obs.subscribe({ }, { })
        return obs
    }
}
