package ai.grazie.annotation

/**
 * Marks a declaration that only tests use.
 */
@Retention(AnnotationRetention.BINARY)
annotation class TestOnly
