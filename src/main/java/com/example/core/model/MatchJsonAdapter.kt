/*
 * Converts a Match to and from a JSON object with thirteen capitalised, underscore-separated keys
 * such as Match_ID and Team1_Logo. Reading scans the object once, keeps each known value, skips
 * unknown keys along with their values, and clears one mask bit for each key seen. When all
 * thirteen keys were present, the Match is built directly. Otherwise a cached reflective
 * constructor receives the mask so it can substitute declared defaults for the missing keys.
 * Writing always emits all thirteen keys in the listed order, with the nullable ones going through
 * the nullable adapter.
 */
package com.example.core.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MatchJsonAdapter(moshi: Moshi) : JsonAdapter<Match>() {
  /**
   * The position of each name is the index selectName returns, which picks the when branch and the
   * bit it clears, so inserting a name mid-list means renumbering every later branch and mask.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Match_ID",
      "Tournament",
      "Team1_Name",
      "Team1_Logo",
      "Team2_Name",
      "Team2_Logo",
      "Start_Time",
      "End_Time",
      "Category",
      "Reminder_Sent",
      "Live_Sent",
      "Actual_End_Time",
      "Status_Check")

  /**
   * Used for the eight keys that may not be null; reading a JSON null for any of them throws with
   * the property and key names.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "matchId")

  /**
   * Used for the five keys that accept null, so reading a JSON null for them is not an error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "endTime")

  @Volatile
  private var constructorRef: Constructor<Match>? = null

  override fun fromJson(reader: JsonReader): Match {
    var matchId: String? = null
    var tournament: String? = null
    var team1Name: String? = null
    var team1Logo: String? = null
    var team2Name: String? = null
    var team2Logo: String? = null
    var startTime: String? = null
    var endTime: String? = null
    var category: String? = null
    var reminderSent: String? = null
    var liveSent: String? = null
    var actualEndTime: String? = null
    var statusCheck: String? = null
    reader.beginObject()
    // Starts as all ones; each key seen clears its own bit, for example Category is option 8 and
    // clears bit 8 through 0xfffffeff.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            matchId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("matchId",
                "Match_ID", reader)
            mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
            tournament = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tournament",
                "Tournament", reader)
            mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
            team1Name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("team1Name",
                "Team1_Name", reader)
            mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
            team1Logo = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("team1Logo",
                "Team1_Logo", reader)
            mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
            team2Name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("team2Name",
                "Team2_Name", reader)
            mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
            team2Logo = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("team2Logo",
                "Team2_Logo", reader)
            mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
            startTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startTime",
                "Start_Time", reader)
            mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
            // End_Time is the only nullable key among the first eight options, so an explicit null
            // here is accepted and still clears bit 7.
            endTime = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
            category = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("category",
                "Category", reader)
            mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
            reminderSent = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
            liveSent = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
            actualEndTime = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
            statusCheck = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffefff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffe000 has bits 0 through 12 cleared, so this matches only when all thirteen keys
    // appeared; if Status_Check is missing, bit 12 (0x1000) remains, mask0 is 0xfffff000 and the
    // reflective branch runs.
    return if (mask0 == 0xffffe000.toInt()) {
      Match(
          matchId = matchId as String,
          tournament = tournament as String,
          team1Name = team1Name as String,
          team1Logo = team1Logo as String,
          team2Name = team2Name as String,
          team2Logo = team2Logo as String,
          startTime = startTime as String,
          endTime = endTime,
          category = category as String,
          reminderSent = reminderSent,
          liveSent = liveSent,
          actualEndTime = actualEndTime,
          statusCheck = statusCheck
      )
    } else {
      // The signature is thirteen Strings, an Int mask and a marker type; a required key that
      // never appeared is passed as null here, with its bit still set in the mask.
      val localConstructor: Constructor<Match> = this.constructorRef ?:
          Match::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          matchId,
          tournament,
          team1Name,
          team1Logo,
          team2Name,
          team2Logo,
          startTime,
          endTime,
          category,
          reminderSent,
          liveSent,
          actualEndTime,
          statusCheck,
          mask0,
          null
      )
    }
  }

  /**
   * Null input throws rather than writing a JSON null; callers that need null output must wrap
   * this adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: Match?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Match_ID")
    stringAdapter.toJson(writer, value.matchId)
    writer.name("Tournament")
    stringAdapter.toJson(writer, value.tournament)
    writer.name("Team1_Name")
    stringAdapter.toJson(writer, value.team1Name)
    writer.name("Team1_Logo")
    stringAdapter.toJson(writer, value.team1Logo)
    writer.name("Team2_Name")
    stringAdapter.toJson(writer, value.team2Name)
    writer.name("Team2_Logo")
    stringAdapter.toJson(writer, value.team2Logo)
    writer.name("Start_Time")
    stringAdapter.toJson(writer, value.startTime)
    writer.name("End_Time")
    nullableStringAdapter.toJson(writer, value.endTime)
    writer.name("Category")
    stringAdapter.toJson(writer, value.category)
    writer.name("Reminder_Sent")
    nullableStringAdapter.toJson(writer, value.reminderSent)
    writer.name("Live_Sent")
    nullableStringAdapter.toJson(writer, value.liveSent)
    writer.name("Actual_End_Time")
    nullableStringAdapter.toJson(writer, value.actualEndTime)
    writer.name("Status_Check")
    nullableStringAdapter.toJson(writer, value.statusCheck)
    writer.endObject()
  }

  override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Match").append(')') }
}
