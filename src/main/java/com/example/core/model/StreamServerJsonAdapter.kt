/*
 * Converts StreamServer objects to and from JSON with Moshi, using the keys id, url, type,
 * Server_Name, Match_ID, kid and key. fromJson reads each value into a local and clears one mask
 * bit for every key it sees. When all seven keys appear it calls the primary constructor directly.
 * Otherwise it goes through a reflected Kotlin default-arguments constructor, so StreamServer
 * supplies defaults for absent keys, and that constructor is cached in a volatile field across
 * calls. toJson always writes all seven keys in the same fixed order.
 */
package com.example.core.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for the [StreamServer] type.
 */
class StreamServerJsonAdapter(moshi: Moshi) : JsonAdapter<StreamServer>() {
    /**
     * The option order sets the index that selectName returns, from 0 for id to 6 for key, and
     * these indexes must match the when branches and mask bits in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "url",
        "type",
        "Server_Name",
        "Match_ID",
        "kid",
        "key"
    )
    /**
     * Serves the five required fields, and fromJson turns a null read through it into an error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    /**
     * Serves kid and key, which may be JSON null and stay null in the result.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "kid")

    /**
     * Volatile so a constructor cached by one thread is seen by others; a first-time race only
     * repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<StreamServer>? = null

    override fun toString(): String = "GeneratedJsonAdapter(StreamServer)"

    override fun fromJson(reader: JsonReader): StreamServer {
        reader.beginObject()
        var id: String? = null
        var rawUrl: String? = null
        var type: String? = null
        var serverName: String? = null
        var matchId: String? = null
        var kid: String? = null
        var key: String? = null
        // Starts with all bits set, and each key read clears its own bit, from bit 0 for id to bit
        // 6 for key; reading only id and url leaves 0xFFFFFFFC.
        var mask = -1

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values so the reader stays
                    // positioned at the next name.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null for a required key fails at once, naming both the
                    // Kotlin property and the JSON key.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    mask = mask and 0xfffffffe.toInt()
                }

                1 -> {
                    rawUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rawUrl", "url", reader)
                    mask = mask and 0xfffffffd.toInt()
                }

                2 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                    mask = mask and 0xfffffffb.toInt()
                }

                3 -> {
                    serverName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverName", "Server_Name", reader)
                    mask = mask and 0xfffffff7.toInt()
                }

                4 -> {
                    matchId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("matchId", "Match_ID", reader)
                    mask = mask and 0xffffffef.toInt()
                }

                5 -> {
                    // A null value still clears the bit, so an explicit null is kept instead of
                    // any default.
                    kid = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffdf.toInt()
                }

                6 -> {
                    key = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()

        // This value means bits 0 to 6 are all cleared, so every key was present and the non-null
        // assertions below cannot fail.
        if (mask == 0xffffff80.toInt()) {
            return StreamServer(
                id = id!!,
                rawUrl = rawUrl!!,
                type = type!!,
                serverName = serverName!!,
                matchId = matchId!!,
                kid = kid,
                key = key
            )
        }

        // The signature is seven strings, the Int mask and the marker type of Kotlin's synthetic
        // default-arguments constructor; the set bits in the mask mark which parameters take their
        // defaults.
        val ctor = constructorRef ?: StreamServer::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }

        // Absent fields are passed as null, and the trailing null fills the marker parameter.
        return ctor.newInstance(id, rawUrl, type, serverName, matchId, kid, key, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: StreamServer?) {
        // A null value is rejected instead of being written as JSON null.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("url")
        stringAdapter.toJson(writer, value.rawUrl)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("Server_Name")
        stringAdapter.toJson(writer, value.serverName)
        writer.name("Match_ID")
        stringAdapter.toJson(writer, value.matchId)
        writer.name("kid")
        nullableStringAdapter.toJson(writer, value.kid)
        writer.name("key")
        nullableStringAdapter.toJson(writer, value.key)
        writer.endObject()
    }
}
