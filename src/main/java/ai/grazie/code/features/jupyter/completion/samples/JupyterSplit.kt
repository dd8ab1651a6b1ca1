/*
 * Holds one notebook split: its file path, a type string, and its cells divided into prefix,
 * middle and suffix lists.
 */
package ai.grazie.code.features.jupyter.completion.samples

import java.nio.file.Path

internal data class JupyterSplit(
  val path: Path,
  val type: String,
  val parts: Parts,
) {
  data class Parts(
    val prefixCells: List<JupyterSplitPrefixOrSuffix>,
    val middleCells: List<JupyterSplitMiddle>,
    val suffixCells: List<JupyterSplitPrefixOrSuffix>,
  )
}
