/*
 * Maps a file path to its path string relative to an optional root through the task's file-system
 * provider, giving null when no relative path exists.
 */
package ai.grazie.code.features.completion.tasks

@Suppress("UnstableApiUsage")
private class MultiLinePrepareParams<Path>(
    private val task: JetAllAiMultiLineCompletionTask<Path>,
    private val root: Path?
) : suspend (Path) -> String? {

    override suspend fun invoke(file: Path): String? =
        task.fileSystemProviderSelect.relative(root, file)?.let { task.fileSystemProviderSelect.toPathString(it) }
}
