package ai.grazie.code.files.model

import ai.grazie.text.TextRange
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DocumentsTest {
    @Test
    fun `line ranges keep their terminators and touch`() {
        assertEquals(
            listOf(TextRange(0, 3), TextRange(3, 5), TextRange(5, 7), TextRange(7, 8)),
            Documents.lineRanges("a\r\nb\rc\nd").toList()
        )
    }

    @Test
    fun `last empty line only on request`() {
        assertEquals(listOf(TextRange(0, 2)), Documents.lineRanges("a\n").toList())
        assertEquals(listOf(TextRange(0, 2), TextRange(2, 2)), Documents.lineRanges("a\n", includeLastEmpty = true).toList())
        assertEquals(listOf(TextRange(0, 0)), Documents.lineRanges("", includeLastEmpty = true).toList())
        assertEquals(emptyList(), Documents.lineRanges("").toList())
    }

    @Test
    fun `line ranges start at the line holding offset`() {
        assertEquals(listOf(TextRange(3, 6), TextRange(6, 8)), Documents.lineRanges("ab\ncd\nef", offset = 4).toList())
    }

    @Test
    fun `blankness looks for a non-whitespace character in the range`() {
        val text = "a \t\nb"
        assertFalse(Documents.isNotBlank(TextRange(1, 4), text))
        assertTrue(Documents.isNotBlank(TextRange(1, 5), text))
    }

    @Test
    fun `current line end with and without fast-forward`() {
        val text = "ab\n\r\ncd"
        assertEquals(2, Documents.getCurrentLineEndExclusive(text, 1, fastForwardNewlines = false))
        assertEquals(5, Documents.getCurrentLineEndExclusive(text, 1, fastForwardNewlines = true))
        assertEquals(7, Documents.getCurrentLineEndExclusive(text, 6, fastForwardNewlines = true))
    }

    @Test
    fun `language sets`() {
        assertTrue(Language.kotlinScript in LanguageSet.Completion.Jet.kotlin)
        assertFalse(Language.java in LanguageSet.Completion.Jet.kotlin)
        assertTrue(Language.c in LanguageSet.Completion.Jet.CPP)
        assertTrue(Language.jupyter in LanguageSet.Completion.Jet.python)
        assertTrue(Language.unknown in LanguageSet.Any)
        assertFalse(Language.python in LanguageSet.of(Language.java))
        assertEquals("kotlin/kotlinScript", LanguageSet.Completion.Jet.kotlin.toString())
        assertEquals("Any", LanguageSet.Any.toString())
    }
}
