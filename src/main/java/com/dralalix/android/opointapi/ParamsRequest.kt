/*
 * Immutable set of request parameters, nesting an IdenticalRequest and a MainRequest; being a data
 * class, it compares by value and supports copy.
 */
package com.dralalix.android.opointapi

data class ParamsRequest(
        val newest: Long,
        val oldest: Long,
        val acceptedcacheage: String,
        val allsubject: Long,
        val groupidentical: Long,
        val id_user: String,
        val identical: IdenticalRequest,
        val main: MainRequest,
        val picture_types: String,
        val watch_id: String
)
