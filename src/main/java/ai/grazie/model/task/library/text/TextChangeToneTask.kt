/*
 * Builds deprecated task calls that rewrite text in a chosen tone. Each factory method takes the
 * base task name, appends one tone tag from the nested LLM objects, and packs the input strings
 * into TaskParameters under attribute keys. The nested objects group the tags by backend and hold
 * the matching schemas plus deprecated Params classes. These classes build the same attributes
 * from constructor values. No state is shared between calls, so the factories can be called in any
 * order.
 */
package ai.grazie.model.task.library.text

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskSchemaDescriptor
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.utils.attributes.AttributeDescriptor
import ai.grazie.utils.attributes.Attributes

import kotlinx.serialization.Serializable

@Deprecated("Replace with V2 task descriptor")
object TextChangeToneTask : TaskNameDescriptor {
    /**
     * Base name shared by every factory below; each call narrows it with name.tag(...) to pick the
     * model and tone.
     */
    override val name = TaskName("text-change-tone")

    /**
     * The keys "text" and "lang" must match the attribute names in LLM.Grazie.Schema; a mismatch
     * would produce parameters the schema does not describe.
     */
    public fun confident(text: String, lang: String) =
        TaskCall(name.tag(LLM.Grazie.Default.Confident.tag), TaskParameters.build {
            text("text", text)
            text("lang", lang)
        })

    public fun friendly(text: String, lang: String) =
        TaskCall(name.tag(LLM.Grazie.Default.Friendly.tag), TaskParameters.build {
            text("text", text)
            text("lang", lang)
        })

    public fun inclusive(text: String, lang: String) =
        TaskCall(name.tag(LLM.Grazie.Default.Inclusive.tag), TaskParameters.build {
            text("text", text)
            text("lang", lang)
        })

    public fun professional(text: String, lang: String) =
        TaskCall(name.tag(LLM.Grazie.Default.Professional.tag), TaskParameters.build {
            text("text", text)
            text("lang", lang)
        })

    /**
     * All five language-aware factories use the Grazie.Default tags, never the deprecated Basic
     * ones.
     */
    public fun technical(text: String, lang: String) =
        TaskCall(name.tag(LLM.Grazie.Default.Technical.tag), TaskParameters.build {
            text("text", text)
            text("lang", lang)
        })

    /**
     * Youtrack calls carry only "text", with no "lang" key, which mirrors LLM.Youtrack.Schema.
     */
    public fun youtrackPolite(text: String) =
        TaskCall(name.tag(LLM.Youtrack.Polite.tag), TaskParameters.build {
            text("text", text)
        })

    /**
     * Same shape as youtrackPolite; only the tag differs.
     */
    public fun youtrackOfficial(text: String) =
        TaskCall(name.tag(LLM.Youtrack.Official.tag), TaskParameters.build {
            text("text", text)
        })

    object LLM {
        // Basic tags keep their own tag strings, so existing callers still address "llm-basic-*"
        // even though ReplaceWith points IDE fixes to the Grazie.Default equivalents.
        object Basic {
            @Deprecated("In favor of LLM.Grazie.Default.Confident", ReplaceWith("LLM.Grazie.Default.Confident"))
            object Confident : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-basic-confident") }

            @Deprecated("In favor of LLM.Grazie.Default.Friendly", ReplaceWith("LLM.Grazie.Default.Friendly"))
            object Friendly : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-basic-friendly") }

            @Deprecated("In favor of LLM.Grazie.Default.Inclusive", ReplaceWith("LLM.Grazie.Default.Inclusive"))
            object Inclusive : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-basic-inclusive") }

            @Deprecated("In favor of LLM.Grazie.Default.Professional", ReplaceWith("LLM.Grazie.Default.Professional"))
            object Professional : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-basic-professional") }

            @Deprecated("In favor of LLM.Grazie.Default.Technical", ReplaceWith("LLM.Grazie.Default.Technical"))
            object Technical : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-basic-technical") }

            /**
             * The all list fixes the attribute order as text, then lang.
             */
            object Schema : TaskSchemaDescriptor {
                val text = AttributeDescriptor.Text("text")
                val lang = AttributeDescriptor.Text("lang")

                override val all = listOf(text, lang)
            }

            /**
             * Attributes are built once, when the object is constructed, from the immutable
             * constructor values.
             */
            @Deprecated("Use schema with task builder")
            @Serializable(TaskParameters.Serializer::class)
            class Params(val text: String, val lang: String) : TaskParameters() {
                override val attributes = Attributes.build {
                    // The this@Params qualifier reads the class property explicitly, so the
                    // builder's text(...) member inside the lambda cannot shadow it.
                    text("text", this@Params.text)
                    text("lang", this@Params.lang)
                }
            }
        }

        object Grazie {
            /**
             * Each Default object only supplies a distinct TaskTag; the tone itself is selected
             * purely by the tag string.
             */
            object Default {
                object Confident : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-grazie-default-confident") }
                object Friendly : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-grazie-default-friendly") }
                object Inclusive : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-grazie-default-inclusive") }
                object Professional : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-grazie-default-professional") }
                object Technical : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-grazie-default-technical") }
            }

            /**
             * Identical in layout to Basic.Schema, so the two backends accept the same text and
             * lang attributes.
             */
            object Schema : TaskSchemaDescriptor {
                val text = AttributeDescriptor.Text("text")
                val lang = AttributeDescriptor.Text("lang")

                override val all = listOf(text, lang)
            }

            /**
             * Produces the same two attributes as the confident(...) and similar factories, but as
             * a typed class serialized through TaskParameters.Serializer.
             */
            @Deprecated("Use schema with task builder")
            @Serializable(TaskParameters.Serializer::class)
            class Params(val text: String, val lang: String) : TaskParameters() {
                override val attributes = Attributes.build {
                    text("text", this@Params.text)
                    text("lang", this@Params.lang)
                }
            }
        }

        object Youtrack {
            object Polite : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-youtrack-polite") }
            object Official : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-youtrack-official") }

            /**
             * These tags have tag strings distinct from Polite and Official above, and no factory
             * method in this object uses them.
             */
            object ArticleComment {
                object Polite : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-youtrack-article-comment-polite") }
                object Official : TaskTagDescriptor.Stable { override val tag = TaskTag("llm-youtrack-article-comment-official") }
            }

            /**
             * Youtrack tasks declare just one attribute, so all holds only text.
             */
            object Schema : TaskSchemaDescriptor {
                val text = AttributeDescriptor.Text("text")

                override val all = listOf(text)
            }

            @Deprecated("Use schema with task builder")
            @Serializable(TaskParameters.Serializer::class)
            class Params(val text: String) : TaskParameters() {
                override val attributes = Attributes.build {
                    text("text", this@Params.text)
                }
            }
        }
    }
}
