package ai.grazie.code.features.java

import fleet.com.intellij.lang.java.JavaMapping
import fleet.com.intellij.psi.FleetPsiParser

/** The Java parser for the resolve code: tree-sitter-java mapped to PSI-like Java node types. */
class JavaPsiParser : FleetPsiParser(JavaMapping)
