package ai.grazie.code.features.jupyter.completion.samples

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads `.ipynb` notebooks (JSON with a "cells" array) into cells.
 */
object JupyterNotebookProcessing {
    /**
     * Outputs are kept as raw JSON so that splits can write them back unchanged.
     */
    data class JupyterCell(
        val cellType: String,
        val source: String,
        val outputs: List<JsonElement>,
    )

    /**
     * All cells of [notebook], each cell's source lines joined; throws when it is not a notebook.
     */
    private fun cells(notebook: String): List<JupyterCell> =
        Json.parseToJsonElement(notebook).jsonObject.getValue("cells").jsonArray.map { element ->
            val cell = element.jsonObject
            // nbformat stores the source as one string or as a list of lines that keep their "\n"
            val source = when (val raw = cell["source"]) {
                is JsonArray -> raw.joinToString("") { it.jsonPrimitive.content }
                else -> raw?.jsonPrimitive?.content.orEmpty()
            }
            /**
             * getValue throws when a cell has no "cell_type". A cell without "outputs", as
             * markdown cells are in nbformat, gets an empty list.
             */
            JupyterCell(cell.getValue("cell_type").jsonPrimitive.content, source, cell["outputs"]?.jsonArray.orEmpty())
        }

    /**
     * The preprocessing given to [JupyterCellSplitter]: the code cells with non-blank source.
     */
    fun codeCells(notebook: String): List<JupyterCell> =
        cells(notebook).filter { it.cellType == "code" && it.source.isNotBlank() }

    /**
     * The notebook's code as one text: the sources of its [codeCells] joined by `\n`.
     */
    fun codeText(notebook: String): String = codeCells(notebook).joinToString("\n") { it.source }
}
