/*
 * Checks DataHolder built from typed entries: values read back by type, a missing key fails unless
 * failIfNotFound is false, a key written twice fails at build time, and JSON turns the holder into
 * one flat object that parses back equal.
 */
package ai.grazie.utils

import ai.grazie.utils.data.DataHolder
import ai.grazie.utils.data.getValue
import ai.grazie.utils.json.JSON
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class DataHolderTest {
    private val holder = DataHolder.build {
        text("name", "x")
        int("count", 3)
        json("meta", """{"a":1}""")
        // A null is still stored under its key, so "none" reads as null and appears in the JSON,
        // while an absent key throws.
        text("none", null)
    }

    @Test
    fun `values read back typed`() {
        assertEquals("x", holder.getValue<String>("name"))
        assertEquals(3, holder.getValue<Int>("count"))
        assertEquals(buildJsonObject { put("a", 1) }, holder["meta"])
        assertNull(holder.getValue<String>("none"))
        assertFailsWith<IllegalArgumentException> { holder.getValue<String>("missing") }
        assertNull(holder.getValue<String>("missing", failIfNotFound = false))
    }

    @Test
    fun `a key is written once`() {
        // The repeat fails even though its type and value differ from the first write.
        assertFailsWith<IllegalArgumentException> { DataHolder.build { text("k", "a"); int("k", null) } }
    }

    @Test
    fun `json round trip is a flat object`() {
        val text = JSON.Default.string(DataHolder.serializer(), holder)
        assertEquals("""{"name":"x","count":3,"meta":{"a":1},"none":null}""", text)
        assertEquals(holder, JSON.Default.parse(DataHolder.serializer(), text))
    }
}
