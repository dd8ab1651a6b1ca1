/*
 * Names the kinds of position where a cut's middle may start. Each kind is a singleton carrying an
 * id and a description, and `Unknown` alone marks itself internal.
 */
package ai.grazie.code.features.common.cli.completion.splitting

/**
 * Where a cut starts; the id names the strategy on the command line and in the written splits.
 */
interface SplittingStrategy {
    val id: String
    val description: String
    /**
     * Defaults to false; only `Unknown` overrides it.
     */
    val internal: Boolean get() = false

    /**
     * Stands for a cut whose strategy cannot be named.
     */
    data object Unknown : SplittingStrategy {
        override val id = "Unknown"
        override val description = "Strategy is not known"
        override val internal = true
    }

    data object BlockBeginning : SplittingStrategy {
        override val id = "BlockBeginning"
        override val description = "Middle starts at the beginning of a block body"
    }

    data object LineBeginning : SplittingStrategy {
        override val id = "LineBeginning"
        override val description = "Middle starts at the beginning of a line"
    }

    data object MiddleOfLine : SplittingStrategy {
        override val id = "MiddleOfLine"
        override val description = "Middle starts inside a line"
    }

    data object MiddleOfToken : SplittingStrategy {
        override val id = "MiddleOfToken"
        override val description = "Middle starts inside a token"
    }
}
