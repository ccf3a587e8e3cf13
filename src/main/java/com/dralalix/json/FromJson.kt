/*
 * Contract for parsing JSON text into a requested class, yielding either NotParsed or the value.
 */
package com.dralalix.json

import com.dralalix.functional.Either

interface FromJson
{
    operator fun <T> invoke(json: String, type: Class<T>): Either<NotParsed, T>
}
