/*
 * Supplies the cut points gathered by an implementation.
 */
package ai.grazie.code.features.common.cli.completion.splitting

interface CutPointCollector {
    val cutPoints: List<CutPoint>
}
