// Stand-in for org.jetbrains.annotations.VisibleForTesting, which the org.jetbrains:annotations
// version pulled in by kotlin-stdlib lacks: a marker annotation without behaviour.
package org.jetbrains.annotations

@Retention(AnnotationRetention.BINARY)
annotation class VisibleForTesting
