/*
 * Tests the validation of request parameters against a feature definition's supported set, and the
 * typed getters that read temperature and response format from Attributes. The anonymous chat
 * definition supports only temperature and seed, so any other key must be reported.
 */
package ai.grazie.model.llm

import ai.grazie.model.cloud.exceptions.BadRequestException
import ai.grazie.model.llm.chat.response.LLMResponseFormat
import ai.grazie.model.llm.definitions.LLMFeatureDefinition
import ai.grazie.model.llm.definitions.ParameterDefinition
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.utils.getResponseFormat
import ai.grazie.model.llm.utils.getTemperature
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class LLMParametersTest {
    private val chat = object : LLMFeatureDefinition {
        override val parameterDefinition = object : ParameterDefinition {
            override val supportedParameters = setOf(LLMParameters.Temperature, LLMParameters.Seed)
        }
    }

    @Test
    fun `validation rejects all unsupported keys at once`() {
        // With only supported keys, validation returns without throwing.
        chat.validateParameters("chat", Attributes.build { optJson("temperature", "0.2"); optJson("seed", "1") })
        val error = assertFailsWith<BadRequestException> {
            chat.validateParameters("chat", Attributes.build { optJson("temperature", "0.2"); text("mode", "x"); text("style", "y") })
        }
        // Every unsupported key appears in one message, comma-separated after the feature name, in
        // the order added.
        assertEquals("Unsupported parameters for chat: mode, style", error.message)
    }

    @Test
    fun `typed getters parse values and reject bad ones`() {
        val attributes = JSON.parse<Attributes>(
            """{"temperature":0.5,"response_format":{"type":"json_object"}}"""
        )
        // A JSON number is read as a Double temperature.
        assertEquals(0.5, attributes.getTemperature())
        // response_format is read as an object whose type field becomes the LLMResponseFormat.
        assertEquals(LLMResponseFormat("json_object"), attributes.getResponseFormat())
        // A missing key yields null rather than an error.
        assertNull(Attributes.build { }.getTemperature())

        // A JSON value that is not a number raises BadRequestException.
        assertFailsWith<BadRequestException> { Attributes.build { optJson("temperature", "warm") }.getTemperature() }
        // A value stored as text fails with IllegalStateException instead, so the exception type
        // depends on how the attribute was stored.
        assertFailsWith<IllegalStateException> { Attributes.build { text("temperature", "0.5") }.getTemperature() }
    }
}
