package ai.grazie.code.features.common.completion.context.path

/**
 * A path offered for context extraction; [kind] tells where it came from.
 */
data class ContextPath<Path>(val path: Path, val kind: String = "Path")
