/*
 * Models one completion split of a file: its path, type, prefix/middle/suffix text and optional
 * postprocessing.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import java.nio.file.Path

data class Split(
  val path: Path,
  val type: String,
  val parts: Parts,
  val postprocessing: String? = null,
) {
  data class Parts(
    val prefix: String,
    val middle: String,
    val suffix: String,
  ) {
    companion object {
      /**
       * Gives null when middle is empty or only whitespace, so no Parts is built with a blank
       * middle.
       */
      fun from(prefix: String, middle: String, suffix: String) =
        if (middle.isNotBlank()) Parts(prefix, middle, suffix) else null
    }
  }
}
