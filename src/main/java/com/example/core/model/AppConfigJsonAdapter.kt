package com.example.core.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [AppConfig].
 *
 * `force_update` may be encoded as a boolean, string, or number.
 * [rawForceUpdate] is Any? so Moshi passes the raw value through;
 * [AppConfig.isForceUpdate] normalises boolean/string/number.
 */
class AppConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AppConfig>() {

    /**
     * The order of these names fixes the selectName indices 0, 1 and 2 used below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "latest_version",
        "force_update",
        "update_url"
    )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "latestVersion")

    private val nullableAnyAdapter: JsonAdapter<Any?> =
        moshi.adapter(Any::class.java, emptySet(), "rawForceUpdate")

    override fun toString(): String = "GeneratedJsonAdapter(AppConfig)"

    override fun fromJson(reader: JsonReader): AppConfig? {
        var latestVersion: String? = null
        var rawForceUpdate: Any? = null
        var updateUrl: String? = null
        // Every bit starts set, and each field that is read clears its own bit. Reading all three
        // fields leaves -1 with bits 0 to 2 cleared, which is -8.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    latestVersion = stringAdapter.fromJson(reader)
                    // A JSON null is rejected for the non-null strings. An absent key is allowed
                    // and falls back to the default.
                    if (latestVersion == null)
                        throw Util.unexpectedNull("latestVersion", "latest_version", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    // Any JSON value is stored here, including null.
                    rawForceUpdate = nullableAnyAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    updateUrl = stringAdapter.fromJson(reader)
                    if (updateUrl == null)
                        throw Util.unexpectedNull("updateUrl", "update_url", reader)
                    mask = mask and 4.inv()
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // All three fields were present, so the primary constructor can be called directly.
        if (mask == -8) {
            return AppConfig(
                latestVersion = latestVersion!!,
                rawForceUpdate = rawForceUpdate,
                updateUrl = updateUrl!!
            )
        }

        // This is the Kotlin defaults constructor. The remaining set bits in the mask tell it
        // which parameters take their default values. The lookup is cached, and a race between
        // threads only repeats the lookup.
        val cached = constructorRef ?: AppConfig::class.java.getDeclaredConstructor(
            String::class.java,
            Any::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        return cached.newInstance(latestVersion, rawForceUpdate, updateUrl, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: AppConfig?) {
        // Null values are only written through nullSafe().
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("latest_version")
        stringAdapter.toJson(writer, value.latestVersion)
        writer.name("force_update")
        nullableAnyAdapter.toJson(writer, value.rawForceUpdate)
        writer.name("update_url")
        stringAdapter.toJson(writer, value.updateUrl)
        writer.endObject()
    }

    @Volatile
    private var constructorRef: Constructor<AppConfig>? = null
}
