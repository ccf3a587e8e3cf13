/*
 * Singleton marker that JsonBuilder's Null rangeTo overload writes as a JSON null.
 */
package com.dralalix.json

object Null
