/*
 * Builds task calls for one-line code completion under the task name "code-one-line-complete".
 * Each builder function tags that name with one language's Default tag from Jet. It then fills
 * TaskParameters with values keyed by the descriptors in Jet.Schema, so the tag picks the language
 * and the schema fixes the keys. Jet also holds a legacy Params class that writes its own raw
 * attribute keys, plus per-language tag objects with deprecated size variants. LLM defines a
 * separate schema and Params built around a single text "context" attribute, along with its own
 * Python tag objects.
 */
package ai.grazie.model.task.library.code

import ai.grazie.model.jet.Context
import ai.grazie.model.task.annotation.ExperimentalTask
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskSchemaDescriptor
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.model.task.library.code.attributes.CodeCompleteMetadataAttr
import ai.grazie.model.task.library.code.attributes.CodeCompletionAttributes
import ai.grazie.model.task.library.code.attributes.OptContext
import ai.grazie.utils.attributes.AttributeDescriptor
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.attributes.AttributesBuilder
import ai.grazie.utils.json.JSON
import kotlinx.serialization.Serializable

@OptIn(ExperimentalTask::class)
@Deprecated("Replace with V2 task descriptor")
public object CodeOneLineCompleteTask: TaskNameDescriptor {

    /**
     * Every builder below passes this base name through name.tag(...) with a language tag, so
     * changing this value changes every call this object produces.
     */
    public override val name: TaskName = TaskName("code-one-line-complete")

    /**
     * Builds a one line completion call for all languages.
     */
    public fun all(
        prefix: String,
        suffix: String,
        filepath: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        provideMetadata: Boolean = false,
        generateIndents: Boolean? = null,
    ): TaskCall = TaskCall(
        name.tag(Jet.All.Default.tag),
        TaskParameters.build {
            // The builders that take prefix and suffix as non-null Strings hand them to Text
            // descriptors. filepath, context, useControl and generateIndents may be null and go to
            // the optional descriptors (OptText, OptContext, OptBool).
            add(Jet.Schema.prefix, prefix)
            add(Jet.Schema.suffix, suffix)
            add(Jet.Schema.filepath, filepath)
            add(Jet.Schema.context, context)
            add(Jet.Schema.useControl, useControl)
            // provideMetadata is a non-null Boolean defaulting to false, so this entry always gets
            // a concrete value. On the wire it uses the key "provideGenerationDetails", not a key
            // matching the parameter name.
            add(Jet.Schema.provideLogitsMetadata, provideMetadata)
            add(Jet.Schema.generateIndents, generateIndents)
        }
    )

    /**
     * Same parameters and entries as all, differing only in the tag, which comes from
     * Jet.HCL.Default.
     */
    public fun hcl(
        prefix: String,
        suffix: String,
        filepath: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        provideMetadata: Boolean = false,
        generateIndents: Boolean? = null,
    ): TaskCall = TaskCall(
        name.tag(Jet.HCL.Default.tag),
        TaskParameters.build {
            add(Jet.Schema.prefix, prefix)
            add(Jet.Schema.suffix, suffix)
            add(Jet.Schema.filepath, filepath)
            add(Jet.Schema.context, context)
            add(Jet.Schema.useControl, useControl)
            add(Jet.Schema.provideLogitsMetadata, provideMetadata)
            add(Jet.Schema.generateIndents, generateIndents)
        }
    )

    /**
     * Same parameters and entries as all, but tagged with Jet.Kotlin.Default, whose tag string is
     * "jet-kt-default".
     */
    public fun kotlin(
        prefix: String,
        suffix: String,
        filepath: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        provideMetadata: Boolean = false,
        generateIndents: Boolean? = null,
    ): TaskCall = TaskCall(
        name.tag(Jet.Kotlin.Default.tag),
        TaskParameters.build {
            add(Jet.Schema.prefix, prefix)
            add(Jet.Schema.suffix, suffix)
            add(Jet.Schema.filepath, filepath)
            add(Jet.Schema.context, context)
            add(Jet.Schema.useControl, useControl)
            add(Jet.Schema.provideLogitsMetadata, provideMetadata)
            add(Jet.Schema.generateIndents, generateIndents)
        }
    )

    /**
     * Unlike all, hcl, kotlin and python, this builder has no generateIndents parameter, so its
     * calls never carry a generateIndents entry. Its tag is an experimental descriptor inside the
     * deprecated Jet.CSharp.
     */
    @Deprecated("Use all instead")
    @ExperimentalTask
    public fun csharp(
        prefix: String,
        suffix: String,
        filepath: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        provideMetadata: Boolean = false,
    ): TaskCall = TaskCall(
        name.tag(Jet.CSharp.Default.tag),
        TaskParameters.build {
            add(Jet.Schema.prefix, prefix)
            add(Jet.Schema.suffix, suffix)
            add(Jet.Schema.filepath, filepath)
            add(Jet.Schema.context, context)
            add(Jet.Schema.useControl, useControl)
            add(Jet.Schema.provideLogitsMetadata, provideMetadata)
        }
    )

    /**
     * Same parameters and entries as all, including generateIndents, but tagged with
     * Jet.Python.Default.
     */
    public fun python(
        prefix: String,
        suffix: String,
        filepath: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        provideMetadata: Boolean = false,
        generateIndents: Boolean? = null,
    ): TaskCall = TaskCall(
        name.tag(Jet.Python.Default.tag),
        TaskParameters.build {
            add(Jet.Schema.prefix, prefix)
            add(Jet.Schema.suffix, suffix)
            add(Jet.Schema.filepath, filepath)
            add(Jet.Schema.context, context)
            add(Jet.Schema.useControl, useControl)
            add(Jet.Schema.provideLogitsMetadata, provideMetadata)
            add(Jet.Schema.generateIndents, generateIndents)
        }
    )

    /**
     * Like csharp, this builder omits generateIndents and uses an experimental tag from a
     * deprecated group, here Jet.Go.
     */
    @Deprecated("Use all instead")
    @ExperimentalTask
    public fun go(
        prefix: String,
        suffix: String,
        filepath: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        provideMetadata: Boolean = false,
    ): TaskCall = TaskCall(
        name.tag(Jet.Go.Default.tag),
        TaskParameters.build {
            add(Jet.Schema.prefix, prefix)
            add(Jet.Schema.suffix, suffix)
            add(Jet.Schema.filepath, filepath)
            add(Jet.Schema.context, context)
            add(Jet.Schema.useControl, useControl)
            add(Jet.Schema.provideLogitsMetadata, provideMetadata)
        }
    )

    /**
     * The tag comes from Jet.Js, which yields "jet-js-default". As with csharp, go and shell, no
     * generateIndents entry is added.
     */
    @Deprecated("Use all instead")
    @ExperimentalTask
    public fun javascript(
        prefix: String,
        suffix: String,
        filepath: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        provideMetadata: Boolean = false,
    ): TaskCall = TaskCall(
        name.tag(Jet.Js.Default.tag),
        TaskParameters.build {
            add(Jet.Schema.prefix, prefix)
            add(Jet.Schema.suffix, suffix)
            add(Jet.Schema.filepath, filepath)
            add(Jet.Schema.context, context)
            add(Jet.Schema.useControl, useControl)
            add(Jet.Schema.provideLogitsMetadata, provideMetadata)
        }
    )

    /**
     * Like the other deprecated builders, this one omits generateIndents and uses the experimental
     * Jet.Shell.Default tag.
     */
    @Deprecated("Use all instead")
    @ExperimentalTask
    public fun shell(
        prefix: String,
        suffix: String,
        filepath: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        provideMetadata: Boolean = false,
    ): TaskCall = TaskCall(
        name.tag(Jet.Shell.Default.tag),
        TaskParameters.build {
            add(Jet.Schema.prefix, prefix)
            add(Jet.Schema.suffix, suffix)
            add(Jet.Schema.filepath, filepath)
            add(Jet.Schema.context, context)
            add(Jet.Schema.useControl, useControl)
            add(Jet.Schema.provideLogitsMetadata, provideMetadata)
        }
    )

    /**
     * Jet groups the attribute schema shared by every builder above, the legacy Params class, and
     * the per-language tag descriptors those builders choose from.
     */
    public object Jet {

        // The string given to each descriptor is the key the value is stored under. Keeping these
        // strings stable keeps existing calls readable.
        public object Schema: TaskSchemaDescriptor {
            public val prefix: AttributeDescriptor.Text = AttributeDescriptor.Text("prefix")
            public val suffix: AttributeDescriptor.Text = AttributeDescriptor.Text("suffix")
            /**
             * filepath, context, useControl, provideLogitsMetadata and generateIndents use
             * optional descriptor types. This matches the builders passing nullable values for
             * most of them.
             */
            public val filepath: AttributeDescriptor.OptText = AttributeDescriptor.OptText("filepath")
            public val context: OptContext = OptContext("context")
            public val useControl: AttributeDescriptor.OptBool = AttributeDescriptor.OptBool("useControl")
            /**
             * The property name differs from its key: code refers to provideLogitsMetadata, while
             * the stored key is "provideGenerationDetails".
             */
            public val provideLogitsMetadata: AttributeDescriptor.OptBool = AttributeDescriptor.OptBool("provideGenerationDetails")
            public val generateIndents: AttributeDescriptor.OptBool = AttributeDescriptor.OptBool("generateIndents")

            /**
             * Lists all seven input descriptors in declaration order. A descriptor added above
             * must also be added here to appear in this list.
             */
            override val all: List<AttributeDescriptor<out Attributes.Key, out Attributes.Value, out Any>> = listOf(prefix, suffix, filepath, context, useControl, provideLogitsMetadata, generateIndents)

            /**
             * Export is kept out of all. It re-exposes CodeCompletionAttributes.metadata through
             * this schema rather than defining a new descriptor.
             */
            public object Export {
                public val metadata: CodeCompleteMetadataAttr = CodeCompletionAttributes.metadata
            }
        }

        // Legacy parameter holder that serializes through TaskParameters.Serializer rather than a
        // generated serializer, so what it exposes comes from its attributes.
        @Deprecated("Use schema with task builder")
        @Serializable(with = TaskParameters.Serializer::class)
        public class Params(
            public val prefix: String,
            public val suffix: String,
            public val filepath: String? = null,
            public val context: Context? = null,
            public val provideMeta: Boolean = false,
        ) : TaskParameters() {
            /**
             * The HIDDEN level removes this constructor from source use but keeps it in compiled
             * output for existing three-argument callers. It forwards null context and false
             * provideMeta.
             */
            @Deprecated("Context param was introduced", level = DeprecationLevel.HIDDEN)
            public constructor(prefix: String, suffix: String, filepath: String? = null): this(prefix, suffix, filepath, null, false)

            /**
             * The attributes are rebuilt on every access, using raw key strings rather than Schema
             * descriptors. provideMeta is not written into them.
             */
            override val attributes: Attributes
                get() = Attributes.build {
                    text("prefix", prefix)
                    text("suffix", suffix)
                    // filepath is written only when it is non-null, so a null filepath produces no
                    // "filepath" attribute at all.
                    filepath?.let { text("filepath", it) }
                    // with(ParametersAttributesExt) brings the contextOpt extension into scope, so
                    // the context is stored as JSON under the extension's contextKey.
                    with(ParametersAttributesExt) { contextOpt(context) }
                }

            /**
             * Shows prefix, suffix, filepath and context, but not provideMeta.
             */
            override fun toString(): String = "Params(prefix='$prefix', suffix='$suffix', filepath=$filepath, context=$context)"

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // Matching on the exact runtime class means only another Params instance can be
                // equal to this one.
                if (other == null || this::class != other::class) return false

                other as Params

                // Equality compares prefix, suffix, filepath and context only. Two Params that
                // differ only in provideMeta compare equal, and hashCode follows the same fields.
                if (prefix != other.prefix) return false
                if (suffix != other.suffix) return false
                if (filepath != other.filepath) return false
                if (context != other.context) return false

                return true
            }

            /**
             * Uses the usual 31-multiplier fold over the same four fields as equals, with null
             * fields contributing 0. For example, with null filepath and context the result is
             * 31*(31*(31*prefix.hashCode()+suffix.hashCode())+0)+0.
             */
            override fun hashCode(): Int {
                var result = prefix.hashCode()
                result = 31 * result + suffix.hashCode()
                result = 31 * result + (filepath?.hashCode() ?: 0)
                result = 31 * result + (context?.hashCode() ?: 0)
                return result
            }
        }

        // all() uses All.Default. The Small and Medium tags remain only as deprecated aliases
        // whose ReplaceWith points to Default.
        public object All {
            public object Default: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-all-default")
            }

            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Small: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-all-small")
            }

            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Medium: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-all-medium")
            }
        }

        // Python tags are Stable descriptors, and python() uses Default. Medium, Tiny and Small
        // are deprecated with Default as their replacement.
        public object Python {
            public object Default: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-python-default")
            }

            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Medium: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-python-medium")
            }
            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Tiny: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-python-tiny")
            }

            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Small: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-python-small")
            }
        }

        // The Kotlin tag strings use the short form "kt" rather than the full language name.
        // kotlin() uses Default.
        public object Kotlin {
            public object Default: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-kt-default")
            }

            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Medium: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-kt-medium")
            }
            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Small: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-kt-small")
            }
            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Tiny: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-kt-tiny")
            }
        }

        // The whole group is deprecated in favor of All. Its descriptors are Experimental and need
        // @ExperimentalTask opt-in when referenced.
        @Deprecated("Use All instead")
        public object CSharp {
            @ExperimentalTask
            public object Default: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("jet-csharp-default")
            }

            @ExperimentalTask
            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Tiny: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("jet-csharp-tiny")
            }

            @ExperimentalTask
            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Small: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("jet-csharp-small")
            }
        }

        // HCL keeps Stable descriptors, unlike the deprecated experimental groups, and hcl() uses
        // Default.
        public object HCL {
            public object Default: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-hcl-default")
            }

            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Tiny: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-hcl-tiny")
            }

            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Small: TaskTagDescriptor.Stable {
                override val tag: TaskTag = TaskTag("jet-hcl-small")
            }
        }

        // Same layout as CSharp: a deprecated group of experimental tags, with Default used by
        // go().
        @Deprecated("Use All instead")
        public object Go {
            @ExperimentalTask
            public object Default: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("jet-go-default")
            }

            @ExperimentalTask
            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Small: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("jet-go-small")
            }
        }

        // Js is the tag group behind javascript(). It is deprecated as a group, and each of its
        // tags needs the experimental opt-in.
        @Deprecated("Use All instead")
        public object Js {
            @ExperimentalTask
            public object Default: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("jet-js-default")
            }

            @ExperimentalTask
            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Tiny: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("jet-js-tiny")
            }

            @ExperimentalTask
            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Small: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("jet-js-small")
            }
        }

        // Shell follows the same pattern, and shell() uses its Default tag.
        @Deprecated("Use All instead")
        public object Shell {
            @ExperimentalTask
            public object Default: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("jet-shell-default")
            }

            @ExperimentalTask
            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Tiny: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("jet-shell-tiny")
            }

            @ExperimentalTask
            @Deprecated("Use Default task instead", ReplaceWith("Default"))
            public object Small: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("jet-shell-small")
            }
        }

        // Holds the legacy JSON encoding of a Context under the key "context". Schema.context
        // (OptContext) supersedes it.
        public object ParametersAttributesExt {
            @Suppress("DEPRECATION")
            @Deprecated("In favor of Schema.context")
            private val contextKey = Attributes.Key.Json("context")

            @Deprecated("In favor of Schema.context")
            public fun AttributesBuilder.contextOpt(value: Context?) {
                // Encodes the context with JSON.string under contextKey.fqdn. A null context
                // passes null to optJson instead of an encoded string.
                optJson(contextKey.fqdn, value?.let { JSON.string(it) })
            }

            @Deprecated("In favor of Schema.context")
            public fun TaskParameters.context(): Context? = attributes.getJson(contextKey)?.let { JSON.parse<Context>(it.value) }
        }
    }

    /**
     * LLM is independent of Jet. Its schema has one required text attribute, and none of this
     * object's builder functions use it.
     */
    public object LLM {
        public object Schema: TaskSchemaDescriptor {
            /**
             * This uses the same key string "context" as Jet's context, but here it is plain
             * required text rather than a JSON-encoded Context.
             */
            public val context: AttributeDescriptor.Text = AttributeDescriptor.Text("context")

            override val all: List<AttributeDescriptor.Text> = listOf(context)
        }

        @Deprecated("Use schema with task builder")
        @Serializable(with = TaskParameters.Serializer::class)
        public class Params(public val context: String): TaskParameters() {
            override val attributes: Attributes
                get() = Attributes.build { text("context", context) }
        }

        public object Python {
            @ExperimentalTask
            public object Replit: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("python-replit-basic")
            }

            @ExperimentalTask
            public object StarCoder: TaskTagDescriptor.Experimental {
                override val tag: TaskTag = TaskTag("python-starcoder-basic")
            }

            /**
             * Small and Medium map to distinct tag strings. Callers select one by referencing the
             * object directly.
             */
            public object LLAMA {
                public object Code {
                    @ExperimentalTask
                    public object Small: TaskTagDescriptor.Experimental {
                        override val tag: TaskTag = TaskTag("python-codellama-7b-basic")
                    }

                    @ExperimentalTask
                    public object Medium: TaskTagDescriptor.Experimental {
                        override val tag: TaskTag = TaskTag("python-codellama-13b-basic")
                    }
                }
            }
        }
    }
}
