package ai.grazie.code.features.common.completion.context

/**
 * A piece of code offered as completion context; scorers record their values in [metrics].
 */
data class CollectedContext<Path>(
    val path: Path,
    val text: String,
    val contextType: String,
    val metrics: Map<MetricKey, Double> = emptyMap(),
)

/**
 * Metric keys are map keys, so equality decides which metric a value belongs to.
 */
interface MetricKey {
    val name: String
}
