/*
 * Java one-line completion task: the shared one-line preparation, with its calls built by
 * CodeOneLineCompleteTask::all.
 */
@file:Suppress("DEPRECATION")

package ai.grazie.code.features.completion.tasks.java

import ai.grazie.code.features.completion.tasks.JetAllAiOneLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask

/**
 * D only types the document provider. The one-line base class fixes generateIndents to null.
 */
class JavaAiOneLineCompletionTask<P, D>(
    documentProvider: DocumentProvider<P, D>,
    workspaceProvider: WorkspaceProvider<P>,
    fileSystemProviderSelect: FileSystemProvider.Select<P>,
    encoder: TextEncoder,
) : JetAllAiOneLineCompletionTask<P>(documentProvider, workspaceProvider, fileSystemProviderSelect, encoder, CodeOneLineCompleteTask::all)
