package ai.grazie.code

private const val CODE_ENGINE_VERSION_RESOURCE = "/ai/grazie/code/code-engine.version"

private object CodeEngineVersionResource

private fun readCodeEngineVersion(clazz: Class<*>): String? =
    clazz.getResource(CODE_ENGINE_VERSION_RESOURCE)?.readText()?.trim()

/**
 * The project version that Maven writes into the resource; empty when the resource is missing.
 */
val CODE_ENGINE_VERSION: String = readCodeEngineVersion(CodeEngineVersionResource::class.java).orEmpty()

fun assertCodeEngineVersionIsSpecified(clazz: Class<*>) {
    val version = readCodeEngineVersion(clazz)
    check(!version.isNullOrBlank() && version != "\${project.version}") {
        "Code engine version is not specified: resource $CODE_ENGINE_VERSION_RESOURCE is missing or not filtered"
    }
}
