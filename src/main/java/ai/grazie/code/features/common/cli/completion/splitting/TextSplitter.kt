/*
 * Produces every cut point of a text under one file's splitting configuration.
 */
package ai.grazie.code.features.common.cli.completion.splitting

interface TextSplitter {
    fun createAllCuts(text: String, configuration: SplittingConfiguration.File): List<CutPoint>
}
