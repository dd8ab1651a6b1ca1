/*
 * Callers must opt in before using annotated tasks, tags, functions or properties.
 */
package ai.grazie.model.task.annotation

@RequiresOptIn("This task or tag is experimental")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class ExperimentalTask
