/*
 * Python completion tasks built on CodeOneLineCompleteTask::python. The one-line and multi-line
 * variants share all preparation and differ only in the generateIndents value their base class
 * passes.
 */
@file:Suppress("DEPRECATION")

package ai.grazie.code.features.completion.tasks.python

import ai.grazie.code.features.completion.tasks.JetAllAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.JetAllAiOneLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask

/**
 * generateIndents is null here, so the builder receives no indentation preference.
 */
class PythonAiOneLineCompletionTask<P, D>(
    documentProvider: DocumentProvider<P, D>,
    workspaceProvider: WorkspaceProvider<P>,
    fileSystemProvider: FileSystemProvider.Select<P>,
    encoder: TextEncoder,
) : JetAllAiOneLineCompletionTask<P>(documentProvider, workspaceProvider, fileSystemProvider, encoder, CodeOneLineCompleteTask::python)

/**
 * Same builder as the one-line task, with generateIndents set to true by the multi-line base
 * class.
 */
class PythonAiMultiLineCompletionTask<P, D>(
    documentProvider: DocumentProvider<P, D>,
    workspaceProvider: WorkspaceProvider<P>,
    fileSystemProvider: FileSystemProvider.Select<P>,
    encoder: TextEncoder,
) : JetAllAiMultiLineCompletionTask<P>(documentProvider, workspaceProvider, fileSystemProvider, encoder, CodeOneLineCompleteTask::python)
