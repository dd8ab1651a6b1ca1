/*
 * Passes each emitted value on downstream unless it equals the stored path.
 */
package ai.grazie.code.features.python.completion.context.path

import kotlinx.coroutines.flow.FlowCollector

/** Drops values equal to the given path. */
class PathFilteredCollector(
  private val downstream: FlowCollector<Any?>,
  private val path: Any?
) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // Structural equality (equals), so a null path drops only null values.
    if (value != path) {
      downstream.emit(value)
    }
  }
}
