/*
 * The three states a filter row can take, each shown by its icons.
 */
package opoint.views.filters

enum class FilterState {
    Excluded, Included, None
}
