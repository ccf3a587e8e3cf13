package opoint.screens

/**
 * This class specifies how to sort
 *
 */
sealed class Sort {

    /**
     * Only Date carries a direction; both variants carry tagId.
     */
    class Date(val order: SortOrder, val tagId: Long) : Sort()

    class Priority(val tagId: Long) : Sort()

}
