/*
 * Builds the command tree and runs it: a CodeEngine root with one LanguageCommand per registered
 * language, plus top-level commands for listing strategies and printing the version. Which
 * subcommands a language gets depends on whether it has a non-empty entry in the matching strategy
 * table. The fixed set at the end of the declarations decides index building instead.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.assertCodeEngineVersionIsSpecified
import ai.grazie.code.files.model.Language
import com.github.ajalt.clikt.core.subcommands
import java.io.File

/**
 * These maps are built once, on first use after the version check, and serve only to decide which
 * subcommands each language gets.
 */
internal val splittingStrategies by lazy { getSplittingStrategies() }

internal val splitProcessingStrategies by lazy { getSplitProcessingStrategies() }

/**
 * Built with the current directory as root, no index and empty configurations. Its only use is to
 * learn which languages have strategies; collectContexts builds its own table from the real input.
 */
internal val contextCollectionStrategies by lazy { getContextCollectionStrategies(
    root = File("."),
    prebuiltIndex = null,
    configurations = mapOf<String, Any>()
) }

/**
 * The == true check treats a missing map entry, which gives null, the same as an empty one.
 */
private val languagesForSplitting by lazy { Language.registeredLanguages().filter { splittingStrategies[it]?.isNotEmpty() == true }.toSet() }

private val languagesForSplitProcessing by lazy { Language.registeredLanguages().filter { splitProcessingStrategies[it]?.isNotEmpty() == true }.toSet() }

private val languagesForContextCollection by lazy { Language.registeredLanguages().filter { contextCollectionStrategies[it]?.isNotEmpty() == true }.toSet() }

/**
 * Matches the two languages that buildIndex accepts.
 */
private val languagesForBuildIndex = setOf(Language.kotlin, Language.java)

fun main(args: Array<String>) {
    assertCodeEngineVersionIsSpecified(CodeEngine::class.java)
    // listOfNotNull drops each command whose takeIf failed, so a language with no capabilities
    // still gets a LanguageCommand, possibly with no subcommands.
    CodeEngine()
        .subcommands(
            Language.registeredLanguages().map { language ->
                LanguageCommand(language).subcommands(
                    listOfNotNull(
                        SplitCommand(language).takeIf { language in languagesForSplitting },
                        SplitProcessingCommand(language).takeIf { language in languagesForSplitProcessing },
                        ContextCommand(language).takeIf { language in languagesForContextCollection },
                        BuildIndexCommand(language).takeIf { language in languagesForBuildIndex }
                    )
                )
            }
        )
        .subcommands(ContextCollectionStrategiesCommand())
        .subcommands(SplittingStrategiesCommand())
        .subcommands(VersionCommand())
        .main(args)
}
