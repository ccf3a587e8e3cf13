/*
 * Defines the kinds of filter a search can use, each exposing a display title that defaults to its
 * name. Every data class overrides equality and hashing to compare only the id, so two filters of
 * the same kind with the same id count as equal even when their titles differ, and they collapse
 * in sets or map keys. The four FilterData-backed kinds read that id from data.id, while search
 * profiles and tags keep their own Long id. None is a single object with an empty title.
 */
package com.dralalix.android.model

interface Filter {
    val title: String

    data class Source(
            val data: FilterData,
            override val title: String = data.name
    ) : Filter {
        override fun equals(other: Any?): Boolean {
            // Only another Source with the same data.id matches; for any other type super.equals
            // is identity-based, so the result is false.
            return if (other is Source) {
                other.data.id == data.id
            } else super.equals(other)
        }

        override fun hashCode(): Int = data.id.hashCode()
    }

    data class Language(
            val data: FilterData,
            override val title: String = data.name
    ) : Filter {
        override fun equals(other: Any?): Boolean {
            return if (other is Language) {
                other.data.id == data.id
            } else super.equals(other)
        }

        override fun hashCode(): Int = data.id.hashCode()
    }

    data class Country(
            val data: FilterData,
            override val title: String = data.name
    ) : Filter {
        override fun equals(other: Any?): Boolean {
            return if (other is Country) {
                other.data.id == data.id
            } else super.equals(other)
        }

        override fun hashCode(): Int = data.id.hashCode()
    }

    data class Channel(
            val data: FilterData,
            override val title: String = data.name
    ) : Filter {
        override fun equals(other: Any?): Boolean {
            return if (other is Channel) {
                other.data.id == data.id
            } else super.equals(other)
        }

        override fun hashCode(): Int = data.id.hashCode()
    }


    data class SearchProfile(
            val name: String,
            val id: Long,
            val parentId: Long,
            val level: Int,
            override val title: String = name
    ) : Filter {
        /**
         * Equality ignores name, parentId and level, so two profiles with id 5 are equal even if
         * one was renamed.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is SearchProfile) {
                other.id == id
            } else super.equals(other)
        }

        override fun hashCode(): Int = id.hashCode()
    }

    data class SearchTag(
            val name: String,
            val id: Long,
            val weight: Int,
            val color: Color,
            override val title: String = name
    ) : Filter {
        override fun equals(other: Any?): Boolean {
            return if (other is SearchTag) {
                other.id == id
            } else super.equals(other)
        }

        override fun hashCode(): Int = id.hashCode()
    }

    object None : Filter {
        override val title: String = ""
    }
}
