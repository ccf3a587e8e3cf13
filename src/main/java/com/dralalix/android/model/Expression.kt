/*
 * Models query parts as either plain search terms or Filter values, each tagged with a FilterType.
 */
package com.dralalix.android.model

sealed class Expression {

    class TermExpression(
            val filterType: FilterType = FilterType.Included,
            val searchTerms: List<String>
    ) : Expression()

    class FilterExpression(
            val filterType: FilterType,
            val searchline: List<Filter>
    ) : Expression()
}
