/*
 * Sort direction, descending or ascending, used by Sort.Date.
 */
package opoint.screens

enum class SortOrder {
    desc, asc
}
