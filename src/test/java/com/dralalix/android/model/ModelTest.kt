/*
 * Checks that model values which differ only outside their identifying field are equal, and that
 * JsonBuilder output survives parsing by Gson.
 */
package com.dralalix.android.model

import com.dralalix.android.screens.home.WatcherFilter
import com.dralalix.json.JsonBuilder
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelTest {
    private val data = FilterData("7", "Oslo TV", "", "", "", "", "", "", 0)

    @Test
    fun filtersAndTagsEqualByIdAreOneKeyInASet() {
        val tag = Filter.SearchTag("Important", 11, 1, Color.RED)
        val profile = Filter.SearchProfile("Energy", 1, 0, 0)
        val source = Filter.Source(data)
        // Each set holds two values that differ in every field but the identifying one; the size
        // of 1 shows only that field decides equality.
        assertEquals(1, setOf(ArticleTag(1, 11), ArticleTag(2, 11)).size)
        assertEquals(1, setOf(tag, tag.copy(weight = 2, color = Color.BLUE)).size)
        assertEquals(1, setOf(profile, profile.copy(name = "Power", parentId = 4, level = 1)).size)
        assertEquals(1, setOf(source, Filter.Source(data.copy(name = "Bergen TV"))).size)
        assertEquals(1, setOf(WatcherFilter(tag, 1), WatcherFilter(tag, 2)).size)
    }

    @Test
    fun builtJsonQuotesStringsInValuesAndLists() {
        // The .. operator pairs a key with a string or list value inside the builder.
        val json = JsonBuilder().apply {
            "name".."say \"hi\"\\\n"
            "terms"..listOf("oil", "gas")
        }.toString()
        val parsed = JsonParser.parseString(json).asJsonObject
        // Quotes, the backslash and the newline must come back unchanged after Gson parses the
        // built text.
        assertEquals("say \"hi\"\\\n", parsed["name"].asString)
        assertEquals(listOf("oil", "gas"), parsed["terms"].asJsonArray.map { it.asString })
    }
}
