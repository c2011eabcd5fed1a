/*
 * Converts a Channel to and from a JSON object with the keys id, channel_name, url, type, logo,
 * kid and key, mapping channel_name and url onto channelName and rawUrl. Reading walks the object
 * once, stores each recognised value and clears one mask bit for each key it sees. It then builds
 * the Channel directly when every key appeared, or through a cached reflective constructor that
 * fills in defaults when some were absent. Writing always emits all seven keys in this same order.
 */
package com.example.core.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ChannelJsonAdapter(moshi: Moshi) : JsonAdapter<Channel>() {
  /**
   * Order matters: selectName returns a key's position in this list, and that index picks both the
   * when branch and the mask bit that branch clears.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "channel_name",
      "url",
      "type",
      "logo",
      "kid",
      "key")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "logo")

  /**
   * Looked up on the first read that lacks a key and reused afterwards; concurrent first reads may
   * each look it up, and the last write is kept.
   */
  @Volatile
  private var constructorRef: Constructor<Channel>? = null

  override fun fromJson(reader: JsonReader): Channel {
    var id: String? = null
    var channelName: String? = null
    var rawUrl: String? = null
    var type: String? = null
    var logo: String? = null
    var kid: String? = null
    var key: String? = null
    reader.beginObject()
    // All bits start set and option n clears bit n, so a repeated key only overwrites the stored
    // value and leaves the mask unchanged.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null for a required key throws instead of falling back to a
            // default.
            id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
            mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
            channelName = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("channelName", "channel_name", reader)
            mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
            rawUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rawUrl", "url",
                reader)
            mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
            type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
                reader)
            mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
            logo = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
            kid = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
            key = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Matches only when bits 0 through 6 are all cleared, meaning every key appeared; with logo
    // absent, bit 4 (0x10) stays set, mask0 is 0xffffff90 and the reflective branch runs.
    return if (mask0 == 0xffffff80.toInt()) {
      Channel(
          id = id as String,
          channelName = channelName as String,
          rawUrl = rawUrl as String,
          type = type as String,
          logo = logo,
          kid = kid,
          key = key
      )
    } else {
      // This constructor takes the seven values, an Int mask and a marker; a set bit makes it use
      // that parameter's declared default, while a key sent as null has already cleared its bit
      // and keeps null.
      val localConstructor: Constructor<Channel> = this.constructorRef ?:
          Channel::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          id,
          channelName,
          rawUrl,
          type,
          logo,
          kid,
          key,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: Channel?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("channel_name")
    stringAdapter.toJson(writer, value.channelName)
    writer.name("url")
    stringAdapter.toJson(writer, value.rawUrl)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("logo")
    nullableStringAdapter.toJson(writer, value.logo)
    writer.name("kid")
    nullableStringAdapter.toJson(writer, value.kid)
    writer.name("key")
    nullableStringAdapter.toJson(writer, value.key)
    writer.endObject()
  }

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Channel").append(')') }
}
