/*
 * Items of a model's output stream: text, function-call chunks, quota, finish reason, token
 * counts, and metadata of unrecognized type, whose type may be null.
 */
package ai.grazie.model.llm.data.stream

sealed class LLMStreamData

data class LLMStreamText(val content: String) : LLMStreamData()

data class LLMStreamFunctionCall(val name: String, val content: String) : LLMStreamData()

data class LLMStreamQuotaMetaData(val updated: Long, val spent: Long) : LLMStreamData()

data class LLMStreamFinishMetaData(val reason: String) : LLMStreamData()

data class LLMStreamTokensData(val tokens: Int) : LLMStreamData()

data class LLMStreamUnknownMetaData(val type: String?) : LLMStreamData()
