/*
 * Shortens the prefix of a completion split by removing imported names that only one other part of
 * the split uses. Each import line in the prefix is rebuilt from the names it keeps. A line is
 * removed together with its newline when it keeps no names. A name is dropped only when it occurs
 * in the chosen exclusive part and occurs neither in the prefix's non-import code nor in the
 * remaining part. process applies the middle-exclusive rule, and the suffix-exclusive variant
 * swaps which part is exclusive.
 */
package ai.grazie.code.features.python.completion.importsDropping

import ai.grazie.annotation.TestOnly
import ai.grazie.code.features.common.cli.completion.splitting.Split
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessor

object PythonImportsDropper : SplitProcessor {
    private val pythonKeywords = setOf("from", "import", "as")
    /**
     * Matches within one line, because . does not cross newlines. The greedy first group reaches
     * up to the last "import ". For "from os import path as p", the groups are "from os ",
     * "import", "path", "as", "p" and an empty sixth group. For "import os, sys", only the sixth
     * group is set, to "os, sys".
     */
    private val importRegex = "(.*)(import) (?:(.*) (as) (.*)|(.*))".toRegex()

    override fun process(split: Split): Split {
        return dropExclusiveMiddleImports(split)
    }

    /**
     * Drops prefix imports whose names occur only in the middle. The suffix is also checked, so a
     * name it uses is kept.
     */
    internal fun dropExclusiveMiddleImports(split: Split): Split {
        val processedPrefix = dropExclusiveImports(
            dropFrom = split.parts.prefix,
            exclusiveTo = split.parts.middle,
            mayBeUsedIn = split.parts.suffix
        )

        return split.copy(parts = split.parts.copy(prefix = processedPrefix))
    }

    /**
     * Same as dropExclusiveMiddleImports with the roles swapped: names used only in the suffix are
     * dropped, and names the middle uses are kept.
     */
    internal fun dropExclusiveSuffixImports(split: Split): Split {
        val processedPrefix = dropExclusiveImports(
            dropFrom = split.parts.prefix,
            exclusiveTo = split.parts.suffix,
            mayBeUsedIn = split.parts.middle
        )

        return split.copy(parts = split.parts.copy(prefix = processedPrefix))
    }

    private fun dropExclusiveImports(
        dropFrom: String,
        exclusiveTo: String,
        mayBeUsedIn: String
    ): String {
        // Removes only the matched import text, not the newline, so the usage checks below see
        // non-import code alone. Without this, a name would always count as used in the prefix by
        // its own import line.
        val dropFromWithoutImports = importRegex.replace(dropFrom, "").trim()
        val mayBeUsedInWithoutImports = importRegex.replace(mayBeUsedIn, "").trim()
        // Zero-width split around every newline keeps each "\n" as its own element. For example,
        // "a\nb" becomes "a", "\n", "b", and joining with "" restores the text exactly.
        val dropFromLines = dropFrom.split("(?<=\n)|(?=\n)".toRegex())

        return dropImportsFromLines(
            dropFromLines,
            exclusiveTo,
            dropFromWithoutImports,
            mayBeUsedInWithoutImports
        )
    }

    private fun dropImportsFromLines(
        dropFromLines: List<String>,
        exclusiveTo: String,
        dropFromWithoutImports: String,
        mayBeUsedInWithoutImports: String
    ): String {
        // set when a whole import line was dropped, so the newline after it is dropped too
        var skipNewline = false

        val dropFromProcessed = dropFromLines.mapNotNull { line ->
            when {
                // This element follows a removed import line. It is normally that line's "\n", so
                // dropping it leaves no blank line behind.
                skipNewline -> {
                    skipNewline = false
                    null
                }

                !importRegex.containsMatchIn(line) -> line
                else -> {
                    // An empty rebuilt line means every imported name was dropped. The whole line
                    // goes, and the next element is skipped.
                    dropImportsFromTheLine(line, exclusiveTo, dropFromWithoutImports, mayBeUsedInWithoutImports)
                        .takeIf { it.isNotEmpty() }
                        ?: run { skipNewline = true; null }
                }
            }
        }

        return dropFromProcessed.joinToString("")
    }

    private fun dropImportsFromTheLine(
        line: String,
        exclusiveTo: String,
        dropFromWithoutImports: String,
        mayBeUsedInWithoutImports: String
    ): String {
        val nonImportNames = mutableListOf<String>()

        val result = importRegex.find(line) ?: return line
        // Groups 3 to 5 are set only for the "as" form, and group 6 only for the other form.
        val (beforeImport, importKeyword, importNames, asKeyword, importAliases, multipleImports) = result.destructured

        nonImportNames.add(beforeImport + importKeyword)

        // The names tested for usage are, in order of preference, the plain list, then the alias,
        // then the imported name. With "from a import b as c", only "c" is tested, while "b" and
        // "as" stay as fixed words.
        val usedImportNames = multipleImports.ifBlank { importAliases }.ifBlank { importNames }
        if (asKeyword.isNotBlank()) {
            nonImportNames.add(importNames)
            nonImportNames.add(asKeyword)
        }

        // The class splits on commas, whitespace and "+". So "os, sys" yields "os", "" and "sys",
        // and the blank entry is removed by the later filter.
        val keptImportNames = usedImportNames.split("""[,\s+]""".toRegex())
            .filter { word ->
                when {
                    word in pythonKeywords -> true
                    else -> {
                        // The lookbehind and lookahead stop matches inside longer identifiers or
                        // string literals. A name is dropped only when it appears in exclusiveTo
                        // and nowhere else.
                        val usageRegex = "(?<![A-Za-z0-9_'\"])${Regex.escape(word)}(?![A-Za-z0-9_])".toRegex()
                        // Example: prefix "import os, sys\nsys.exit()", middle "os.getcwd()" and
                        // empty suffix. Here os is dropped because it occurs only in the middle,
                        // and sys is kept, so the line becomes "import sys".
                        !(usageRegex.containsMatchIn(exclusiveTo) &&
                                !usageRegex.containsMatchIn(dropFromWithoutImports) &&
                                !usageRegex.containsMatchIn(mayBeUsedInWithoutImports))
                    }
                }
            }
            .filter { it.isNotBlank() }

        // Rebuilds the line from the fixed words plus the kept names joined by ", ", so the
        // original spacing is not kept. When no name is kept, the result is "" and the caller
        // drops the line.
        return (nonImportNames + keptImportNames.joinToString(", "))
            .takeIf { keptImportNames.isNotEmpty() }
            ?.joinToString(" ")
            ?.trim(',') ?: ""
    }

    @TestOnly
    fun extractImportNames(line: String): String? {
        // Returns null when the line has no import match.
        val result = importRegex.find(line) ?: return null
        val (_, _, importNames, _, importAliases, multipleImports) = result.destructured

        return multipleImports.ifBlank { importAliases }.ifBlank { importNames }
    }
}
