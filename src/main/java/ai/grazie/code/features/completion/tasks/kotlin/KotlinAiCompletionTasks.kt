/*
 * Kotlin completion tasks. Both build calls with CodeOneLineCompleteTask::kotlin and differ only
 * in their base class, which sets generateIndents to null for one-line and true for multi-line.
 */
@file:Suppress("DEPRECATION")

package ai.grazie.code.features.completion.tasks.kotlin

import ai.grazie.code.features.completion.tasks.JetAllAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.JetAllAiOneLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask

/**
 * Calls carry the prefix and suffix trimmed to 2048 and 512 tokens and the file path relative to
 * the workspace root.
 */
class KotlinAiOneLineCompletionTask<P, D>(
    documentProvider: DocumentProvider<P, D>,
    workspaceProvider: WorkspaceProvider<P>,
    filesystemProvider: FileSystemProvider.Select<P>,
    encoder: TextEncoder,
) : JetAllAiOneLineCompletionTask<P>(documentProvider, workspaceProvider, filesystemProvider, encoder, CodeOneLineCompleteTask::kotlin)

/**
 * Multi-line means generateIndents = true on the same call builder; the prefix, the suffix and the
 * path are prepared exactly as for one-line.
 */
class KotlinAiMultiLineCompletionTask<P, D>(
    documentProvider: DocumentProvider<P, D>,
    workspaceProvider: WorkspaceProvider<P>,
    filesystemProvider: FileSystemProvider.Select<P>,
    encoder: TextEncoder,
) : JetAllAiMultiLineCompletionTask<P>(documentProvider, workspaceProvider, filesystemProvider, encoder, CodeOneLineCompleteTask::kotlin)
