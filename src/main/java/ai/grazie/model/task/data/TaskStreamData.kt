/*
 * Maps LLM stream items onto task stream items, dropping those that have no task counterpart.
 */
package ai.grazie.model.task.data

import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFinishMetaData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamQuotaMetaData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamTokensData
import ai.grazie.model.llm.data.stream.LLMStreamUnknownMetaData

/**
 * Returns null for unknown and finish metadata, so callers must filter those out; token data
 * throws IllegalStateException through error, since it is not expected here.
 */
public fun LLMStreamData.toTaskStreamData(): TaskStreamData? = when (this) {
    is LLMStreamUnknownMetaData -> null
    is LLMStreamText -> TaskStreamText(content)
    is LLMStreamFunctionCall -> TaskStreamFunctionCall(name, content)
    is LLMStreamFinishMetaData -> null
    is LLMStreamTokensData -> error("Unexpected data type: $this")

    is LLMStreamQuotaMetaData -> TaskStreamQuotaMetaData(updated, spent)
}
