/*
 * Holds a descriptor of three parts written as "@namespace:type/name", parses it from text and
 * serializes it as that single string. The namespace and type are lowercase letters and digits
 * only. parse returns null for anything the pattern rejects, and deserialize turns that null into
 * an exception.
 */
package org.zalvifen.lib.text

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = K3Descriptor.Serializer::class)
data class K3Descriptor(
    val namespace: String,
    val type: String,
    val name: String,
) : K3StringOrDescriptor {
    companion object {
        fun parse(value: String): K3Descriptor? {
            // Cheap pre-checks before running the regex: "@a:b/c" is the shortest valid form
            if (value.length < 6) return null
            if (value[0] != '@') return null
            val result = PATTERN.matchEntire(value) ?: return null

            // The !! cannot fail after matchEntire because all three named groups are mandatory in
            // the pattern.
            val namespace = result.groups["ns"]!!.value
            val type = result.groups["ty"]!!.value
            val name = result.groups["sn"]!!.value

            return K3Descriptor(namespace, type, name)
        }

        private val PATTERN: Regex =
            Regex("^@(?<ns>[a-z0-9]+):(?<ty>[a-z0-9]+)/(?<sn>[a-z0-9](?:_?[a-z0-9])*(?:[.][a-z0-9](?:_?[a-z0-9])*)*)$")
    }

    class Serializer : KSerializer<K3Descriptor> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("K3Descriptor", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: K3Descriptor) {
            // Writes the toString form, so a descriptor produced by parse round-trips to the same
            // text.
            encoder.encodeString(value.toString())
        }

        override fun deserialize(decoder: Decoder): K3Descriptor {
            return parse(decoder.decodeString())!!
        }
    }

    override fun toString(): String {
        return "@$namespace:$type/$name"
    }
}
