/*
 * Holds one ticket field as a serializable value: its name, description, whether it takes multiple
 * values or may be empty, and arrays of its current and allowed values. Equality and hashing are
 * written by hand so that the arrays take part by content.
 */
package ai.grazie.model.task.library.v2.text.youtrack

import kotlinx.serialization.Serializable

@Serializable
data class Field(
    val name: String,
    val description: String,
    val isMulti: Boolean,
    val canBeEmpty: Boolean,
    val currentValues: Array<Value>,
    val availableValues: Array<Value>
) {
    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Returns false on null, since null has no class to match.
        if (javaClass != other?.javaClass) return false

        other as Field

        if (name != other.name) return false
        if (description != other.description) return false
        if (isMulti != other.isMulti) return false
        if (canBeEmpty != other.canBeEmpty) return false
        if (!currentValues.contentEquals(other.currentValues)) return false
        if (!availableValues.contentEquals(other.availableValues)) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes each property in the same order that equals checks them, using 31 as the
        // multiplier and contentHashCode for the arrays, so two fields that are equal by content
        // also hash the same.
        var result = name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + isMulti.hashCode()
        result = 31 * result + canBeEmpty.hashCode()
        result = 31 * result + currentValues.contentHashCode()
        result = 31 * result + availableValues.contentHashCode()
        return result
    }

    /**
     * Value holds only strings, so its generated equals and hashCode already compare by content.
     */
    @Serializable
    data class Value(
        val name: String,
        val description: String
    )
}
