/*
 * Combinators for Either, Result, Reader and RxJava 1 Observables: mapping that passes failure
 * cases through untouched, conversion from Either to Result, and wrappers that lift values or
 * computations into Observables.
 */
package com.dralalix.functional

import com.dralalix.android.opointapi.OpointApiError

import rx.Observable
import rx.Observer
import rx.Single

/**
 * Partially applies a two-argument function: with f = { x, y -> x + y }, f(1) returns a function
 * that maps 2 to 3.
 */
operator fun <A, B, C> Function2<A, B, C>.invoke(a: A): (B) -> C = { b: B -> this(a, b) }

inline fun <E, T, R> Reader<E, T>.map(crossinline func: (T) -> R): Reader<E, R> = Reader { o: E -> func(this.invoke(o)) }

/**
 * The composed Reader gives the same environment both to the original and to the Reader built from
 * its result.
 */
inline fun <E, T, R> Reader<E, T>.flatMap(crossinline func: (T) -> Reader<E, R>): Reader<E, R> = Reader { o: E -> func(this.invoke(o)).invoke(o) }

/*
 * An Observable emitting an OpointApi result as a Result
 */
inline fun <R> Either<OpointApiError, R>.observableResult() = Observable.just(this.toResult())

/*
 * An Observable emitting a Result
 */
inline fun <E, V> Result<E, V>.observable() = Observable.just(this)

inline fun <T> success(value: T): Either<Nothing, T> = Either.Right(value)

inline fun <T> failure(value: T): Either<T, Nothing> = Either.Left(value)

/**
 * Right-biased: only a Right is transformed and a Left is returned unchanged, so the first failure
 * short-circuits flatMap chains.
 */
inline fun <L, R, R2> Either<L, R>.map(func: (R) -> R2): Either<L, R2> = when (this) {
    is Either.Left -> this
    is Either.Right -> Either.Right(func(this.value))
}

inline fun <L, R, R2> Either<L, R>.flatMap(func: (R) -> Either<L, R2>): Either<L, R2> = when (this) {
    is Either.Left -> this
    is Either.Right -> func(this.value)
}

/**
 * Mirror of map for the failure side, leaving a Right as it is.
 */
inline fun <L, R, L2> Either<L, R>.mapLeft(func: (L) -> L2): Either<L2, R> = when (this) {
    is Either.Left -> Either.Left(func(this.value))
    is Either.Right -> this
}

/**
 * Catches Exception only; Errors and other Throwables still propagate.
 */
inline fun <T> Try(block: () -> T): Either<Exception, T> = try {
    Either.Right(block())
} catch (e: Exception) {
    Either.Left(e)
}

/**
 * The function runs on each subscription, not at creation, and emits one value then completes, or
 * calls onError if it throws.
 */
fun <T> observable(function: () -> T): Observable<T> = Observable.create { subscriber ->
    try {
        subscriber.onNext(function())
        subscriber.onCompleted()
    } catch (e: Throwable) {
        subscriber.onError(e)
    }
}

/*
 * Null items are replaced by the Observable from func, other items pass through
 */
@Suppress("UNCHECKED_CAST")
fun <T, R> Observable<T>.flatMapNull(func: (T) -> Observable<R>): Observable<R> =
    flatMap { if (it == null) func(it) else Observable.just(it as R) }

/**
 * take(1) keeps only the first item; an Observable that completes without items makes the Single
 * fail.
 */
val <T> Observable<T>.asSingle: Single<T>
    get() = take(1).toSingle()

operator fun <T> Observer<T>.invoke(value: T) = onNext(value)

operator fun Observer<Unit>.invoke() = onNext(Unit)

/**
 * Only Success is transformed; Failure and Loading pass through unchanged, so a chain stops at the
 * first non-success.
 */
inline fun <E, V1, V2> Result<E, V1>.map(transform: (V1) -> V2): Result<E, V2> = when (this) {
    is Result.Success -> Result.Success(transform(this.value))
    is Result.Failure -> this
    is Result.Loading -> this
}

inline fun <E, V1, V2> Result<E, V1>.flatMap(transform: (V1) -> Result<E, V2>): Result<E, V2> = when (this) {
    is Result.Success -> transform(this.value)
    is Result.Failure -> this
    is Result.Loading -> this
}

/**
 * JvmName keeps these apart from the Either-returning success and failure above, which would
 * otherwise have the same JVM signature.
 */
@JvmName("successResult")
fun <T> T.success(): Result<Nothing, T> = Result.Success(this)

@JvmName("failureResult")
fun <T> T.failure(): Result<T, Nothing> = Result.Failure(this)

/**
 * Emits the Loading case once and completes.
 */
fun loading() = Observable.just(Result.Loading)

/**
 * Left becomes Failure and Right becomes Success, keeping the wrapped value.
 */
fun <L, R> Either<L, R>.toResult(): Result<L, R> = when (this) {
    is Either.Left -> Result.Failure(this.value)
    is Either.Right -> Result.Success(this.value)
}
