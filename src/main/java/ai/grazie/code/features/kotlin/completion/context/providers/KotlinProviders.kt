package ai.grazie.code.features.kotlin.completion.context.providers

import ai.grazie.code.features.java.completion.context.providers.JavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider

// The Kotlin providers answer the same questions as the Java ones, so the JVM path collectors serve both languages

interface KotlinPackageProvider<Path> : JavaPackageProvider<Path>

/** The imported names of a file, `"a.b.C"` or `"a.b.*"` (an alias is dropped). */
interface KotlinImportsProvider<Path> : JavaImportsProvider<Path>

/**
 * This has the same contract as the Java declarations provider. PsiKotlinDeclarationsProvider
 * gives the Kotlin text.
 */
interface KotlinDeclarationsProvider<Path> : JavaDeclarationsProvider<Path>
