// Stand-in for the bundled SDK's result type (an ad service): a value or an error.
package com.elnezo.cuebiqsdk.kotlinfeat

data class ElnezoError(val cause: Throwable)

sealed class QTry<out T, out E> {
    data class Success<out T>(val value: T) : QTry<T, Nothing>()
    data class Failure<out E>(val error: E) : QTry<Nothing, E>()

    fun <R> flatMap(f: (T) -> QTry<R, @UnsafeVariance E>): QTry<R, E> = when (this) {
        is Success -> f(value)
        is Failure -> this
    }

    companion object {
        fun <T> catching(block: () -> T): QTry<T, ElnezoError> =
            try { Success(block()) } catch (e: Exception) { Failure(ElnezoError(e)) }
    }
}
