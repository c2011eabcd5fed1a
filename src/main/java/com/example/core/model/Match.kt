/*
 * Models one match decoded by Moshi from JSON keys such as Match_ID and Start_Time, with Kotlin
 * defaults filling absent keys. Time strings are parsed once, lazily, into epoch milliseconds by
 * parseTimeToEpoch, and those numbers drive the status getters, the display formatters and the
 * companion comparator. The status getters build on each other in order: isCompleted consults
 * isLive, and isUpcoming consults both, so at most one of them is true, and each reads the clock
 * on every call. Every formatter tries java.time first, then Calendar and SimpleDateFormat, then
 * falls back to the raw string.
 */
package com.example.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Data class equality, hashCode and copy cover only these constructor fields; the lazy epoch
 * values are rebuilt per instance.
 */
@JsonClass(generateAdapter = true)
data class Match(
    @Json(name = "Match_ID") val matchId: String = "",
    @Json(name = "Tournament") val tournament: String = "Tournament",
    @Json(name = "Team1_Name") val team1Name: String = "Team 1",
    @Json(name = "Team1_Logo") val team1Logo: String = "",
    @Json(name = "Team2_Name") val team2Name: String = "Team 2",
    @Json(name = "Team2_Logo") val team2Logo: String = "",
    @Json(name = "Start_Time") val startTime: String = "",
    @Json(name = "End_Time") val endTime: String? = null,
    @Json(name = "Category") val category: String = "Sports",
    @Json(name = "Reminder_Sent") val reminderSent: String? = null,
    @Json(name = "Live_Sent") val liveSent: String? = null,
    @Json(name = "Actual_End_Time") val actualEndTime: String? = null,
    @Json(name = "Status_Check") val statusCheck: String? = null
) {
    /**
     * Zero means a blank or unparseable start, and every caller treats zero or less as unknown.
     */
    val parsedStartEpochMillis: Long by lazy { parseTimeToEpoch(startTime) }
    val actualEndEpochMillis: Long by lazy { if (actualEndTime != null) parseTimeToEpoch(actualEndTime) else 0L }
    /**
     * Priority is actual end, then scheduled end, then start plus three hours (10,800,000 ms).
     * Example: a start at 18:00 with neither end field gives 21:00; no start and no end gives 0.
     */
    val effectiveEndEpochMillis: Long by lazy {
        val originalEnd = if (endTime != null) parseTimeToEpoch(endTime) else 0L
        when {
            actualEndEpochMillis > 0L -> actualEndEpochMillis
            originalEnd > 0L -> originalEnd
            parsedStartEpochMillis > 0L -> parsedStartEpochMillis + 3 * 60 * 60 * 1000L
            else -> 0L
        }
    }

    /** Stable unique identifier for deduplication and map keys */
    val stableId: String get() = if (matchId.isNotBlank()) matchId else "${team1Name}_${team2Name}_$startTime".hashCode().toString()

    /** Chat slug derived from the match id, the team names or the tournament */
    val chatSlug: String get() {
        // Football ids are reduced to a bare id and re-prefixed. Examples: "gv_123" becomes
        // "gv-match-123", and "gv-match-77" stays "gv-match-77".
        if (category.equals("Football", true) || category.equals("gv-football", true) || matchId.startsWith("gv", true)) {
            var slug = matchId.trim()
            // The longer "gv-match-" prefix must be tested before "gv-", or "gv-match-77" would
            // become "gv-match-match-77".
            if (slug.startsWith("gv-match-", true)) slug = slug.substring(9)
            else if (slug.startsWith("gv_", true)) slug = slug.substring(3)
            else if (slug.startsWith("gv-", true)) slug = slug.substring(3)
            // A bare id that is blank, such as from matchId "gv-", falls through to the team-name
            // slugs.
            if (slug.isNotBlank()) return "gv-match-$slug"
        }
        val t1 = Match.slugify(team1Name)
        val t2 = Match.slugify(team2Name)
        // Example: "Real Madrid" and "FC Barcelona" give "real-madrid-vs-fc-barcelona".
        if (t1.isNotBlank() && t2.isNotBlank()) return "$t1-vs-$t2"
        // When only team 2 yields a slug, it is not used and the tournament path below runs
        // instead.
        if (t1.isNotBlank()) return t1
        val tSlug = Match.slugify(tournament)
        // The last resorts are the tournament slug, then the trimmed, lowercased matchId without
        // slugifying, then "general".
        return tSlug.ifBlank { matchId.trim().lowercase(Locale.ROOT).ifBlank { "general" } }
    }

    // Derived status helpers with schedule assessment
    val isLive: Boolean
        get() {
            // An explicit status, compared after trimming and lowercasing, wins over the clock:
            // "live" or "2" is live, and "finished", "3" or "ended" is not.
            val status = statusCheck?.trim()?.lowercase(Locale.ROOT)
            if (status == "live" || status == "2") return true
            if (status == "finished" || status == "3" || status == "ended") return false
            
            val now = System.currentTimeMillis()
            val start = parsedStartEpochMillis
            // With start at 18:00 and the default end at 21:00, the schedule test is true from
            // 18:00 to 21:00. The liveSent "yes" or "true" fallback widens this to start minus 15
            // minutes, and is still bounded by the end and by start plus 8 hours.
            val end = effectiveEndEpochMillis
            
            // Active schedule overlap?
            if (start in 1..now && (end <= 0L || now < end)) return true
            
            // Fallback reminders/live triggers?
            return (liveSent?.trim()?.equals("yes", true) == true ||
                    liveSent?.trim()?.equals("true", true) == true) &&
                    (end <= 0L || now < end) &&
                    (start <= 0L || (now >= start - 15 * 60 * 1000L && now < start + 8 * 60 * 60 * 1000L))
        }

    val isCompleted: Boolean
        get() {
            // Checking isLive first keeps a live match from also counting as completed, even when
            // its status says finished.
            if (isLive) return false
            val status = statusCheck?.trim()?.lowercase(Locale.ROOT)
            // These are the same finished values that isLive rejects.
            if (status == "finished" || status == "3" || status == "ended") return true
            
            val now = System.currentTimeMillis()
            val end = effectiveEndEpochMillis
            // The range 1..now excludes an end of 0, so a match with no parseable times and no
            // status is never completed.
            return end in 1..now
        }

    val isUpcoming: Boolean
        get() {
            // A status of "upcoming" or "1" cannot override a past effective end, because
            // isCompleted is evaluated first.
            if (isLive || isCompleted) return false
            val status = statusCheck?.trim()?.lowercase(Locale.ROOT)
            if (status == "upcoming" || status == "1") return true
            val now = System.currentTimeMillis()
            // A start of 0 is never in the future, so a match without times or status is neither
            // live, completed nor upcoming.
            return parsedStartEpochMillis > now
        }

    /** Detects if the match is a basketball match (NBA, etc.) */
    fun isBasketball(): Boolean {
        // All checks are substring tests on trimmed, lowercased text, so "basket" matches
        // "Basketball", and "nba" also matches inside "wnba".
        val cat = category.trim().lowercase(Locale.ROOT)
        val tourn = tournament.trim().lowercase(Locale.ROOT)
        val t1 = team1Name.trim().lowercase(Locale.ROOT)
        val t2 = team2Name.trim().lowercase(Locale.ROOT)
        return cat.contains("basket") || cat.contains("nba") ||
               tourn.contains("basket") || tourn.contains("nba") ||
               tourn.contains("euroleague") || tourn.contains("cba") ||
               tourn.contains("wnba") ||
               t1.contains("lakers") || t1.contains("celtics") || t1.contains("warriors") ||
               t2.contains("lakers") || t2.contains("celtics") || t2.contains("warriors")
    }

    /** Detects if this is an NPL match (Nepal Premier League). */
    fun isNplMatch(): Boolean {
        val tourn = tournament.trim()
        val id = matchId.trim().lowercase(Locale.ROOT)
        // The word-boundary regex matches "NPL" as a standalone word in any case but not inside a
        // longer word such as "NPLX". The id test is a plain prefix check on the lowercased id.
        return tourn.contains(Regex("\\bNPL\\b", RegexOption.IGNORE_CASE)) ||
               tourn.contains("Nepal Premier League", ignoreCase = true) ||
               id.startsWith("npl")
    }

    /**
     * Produces labels such as "Today, 7:30 PM", "Tomorrow, …", "Yesterday, …" or a weekday, day
     * and month form, all in the device zone and locale.
     */
    fun formattedStartTime(): String {
        val epoch = parsedStartEpochMillis
        // An unparsed start shows the raw text, or "TBD" when it is blank.
        if (epoch <= 0L) return if (startTime.isNotBlank()) startTime else "TBD"

        return runCatching {
            val zoneId = ZoneId.systemDefault()
            val matchDateTime = Instant.ofEpochMilli(epoch).atZone(zoneId)
            val matchDate = matchDateTime.toLocalDate()
            val today = LocalDate.now(zoneId)
            val tomorrow = today.plusDays(1)
            val yesterday = today.minusDays(1)

            val timeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault())
            val formattedTime = matchDateTime.format(timeFormatter)

            when (matchDate) {
                today -> "Today, $formattedTime"
                tomorrow -> "Tomorrow, $formattedTime"
                yesterday -> "Yesterday, $formattedTime"
                else -> {
                    val dateFormatter = DateTimeFormatter.ofPattern("EEE, d MMM • h:mm a", Locale.getDefault())
                    matchDateTime.format(dateFormatter)
                }
            }
        }.getOrElse {
            // The fallback runs only if the java.time path throws. It has no Yesterday case, and
            // if it also throws, the result is the raw start text or "TBD".
            runCatching {
                val date = Date(epoch)
                val calMatch = Calendar.getInstance().apply { time = date }
                val calToday = Calendar.getInstance()
                val calTomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
                val timeStr = SimpleDateFormat("h:mm a", Locale.getDefault()).format(date)
                // A same-day test needs both year and day-of-year to match in the default zone;
                // day-of-year alone would confuse the same date in different years.
                val isToday = calMatch.get(Calendar.YEAR) == calToday.get(Calendar.YEAR) && calMatch.get(Calendar.DAY_OF_YEAR) == calToday.get(Calendar.DAY_OF_YEAR)
                val isTomorrow = calMatch.get(Calendar.YEAR) == calTomorrow.get(Calendar.YEAR) && calMatch.get(Calendar.DAY_OF_YEAR) == calTomorrow.get(Calendar.DAY_OF_YEAR)
                when {
                    isToday -> "Today, $timeStr"
                    isTomorrow -> "Tomorrow, $timeStr"
                    else -> SimpleDateFormat("EEE, d MMM • h:mm a", Locale.getDefault()).format(date)
                }
            }.getOrDefault(startTime.ifBlank { "TBD" })
        }
    }

    /**
     * This is the compact variant: it uses a bullet separator and returns an empty string rather
     * than "TBD" when no start is known.
     */
    fun formattedShortDateAndTime(): String {
        val epoch = parsedStartEpochMillis
        if (epoch <= 0L) return if (startTime.isNotBlank()) startTime else ""

        return runCatching {
            val zoneId = ZoneId.systemDefault()
            val matchDateTime = Instant.ofEpochMilli(epoch).atZone(zoneId)
            val matchDate = matchDateTime.toLocalDate()
            val today = LocalDate.now(zoneId)
            val tomorrow = today.plusDays(1)
            val yesterday = today.minusDays(1)

            val timeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault())
            val formattedTime = matchDateTime.format(timeFormatter)

            when (matchDate) {
                today -> "Today • $formattedTime"
                tomorrow -> "Tomorrow • $formattedTime"
                yesterday -> "Yesterday • $formattedTime"
                else -> {
                    // DAYS.between counts whole calendar days and is negative for past dates.
                    // Those, and matches a week or more away, get the day-and-month form, while 2
                    // to 6 days ahead show only the weekday, as in "Thu • 8:00 PM".
                    val daysUntil = ChronoUnit.DAYS.between(today, matchDate)
                    if (daysUntil in 2..6) {
                        val dayFormatter = DateTimeFormatter.ofPattern("EEE • h:mm a", Locale.getDefault())
                        matchDateTime.format(dayFormatter)
                    } else {
                        val dateFormatter = DateTimeFormatter.ofPattern("d MMM • h:mm a", Locale.getDefault())
                        matchDateTime.format(dateFormatter)
                    }
                }
            }
        }.getOrElse {
            // The fallback knows only Today and Tomorrow; every other date, including yesterday,
            // gets the day-and-month form.
            runCatching {
                val date = Date(epoch)
                val calMatch = Calendar.getInstance().apply { time = date }
                val calToday = Calendar.getInstance()
                val calTomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
                val timeStr = SimpleDateFormat("h:mm a", Locale.getDefault()).format(date)
                val isToday = calMatch.get(Calendar.YEAR) == calToday.get(Calendar.YEAR) && calMatch.get(Calendar.DAY_OF_YEAR) == calToday.get(Calendar.DAY_OF_YEAR)
                val isTomorrow = calMatch.get(Calendar.YEAR) == calTomorrow.get(Calendar.YEAR) && calMatch.get(Calendar.DAY_OF_YEAR) == calTomorrow.get(Calendar.DAY_OF_YEAR)
                when {
                    isToday -> "Today • $timeStr"
                    isTomorrow -> "Tomorrow • $timeStr"
                    else -> SimpleDateFormat("d MMM • h:mm a", Locale.getDefault()).format(date)
                }
            }.getOrDefault(startTime.ifBlank { "" })
        }
    }

    /**
     * Matches that end today or yesterday show plain "Completed"; older ones append the day and
     * month, as in "Completed • 3 Mar".
     */
    fun formattedCompletionDate(): String {
        // The effective end is preferred, with the start used only when no end could be derived.
        val epoch = if (effectiveEndEpochMillis > 0L) effectiveEndEpochMillis else parsedStartEpochMillis
        if (epoch <= 0L) return "Completed"

        return runCatching {
            val zoneId = ZoneId.systemDefault()
            val matchDateTime = Instant.ofEpochMilli(epoch).atZone(zoneId)
            val matchDate = matchDateTime.toLocalDate()
            val today = LocalDate.now(zoneId)
            val yesterday = today.minusDays(1)

            when (matchDate) {
                today -> "Completed"
                yesterday -> "Completed"
                else -> {
                    val dateFormatter = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())
                    val formattedDate = matchDateTime.format(dateFormatter)
                    "Completed • $formattedDate"
                }
            }
        }.getOrElse {
            // In this fallback, yesterday gets a date suffix, because only today is special-cased.
            runCatching {
                val date = Date(epoch)
                val calMatch = Calendar.getInstance().apply { time = date }
                val calToday = Calendar.getInstance()
                val isToday = calMatch.get(Calendar.YEAR) == calToday.get(Calendar.YEAR) && calMatch.get(Calendar.DAY_OF_YEAR) == calToday.get(Calendar.DAY_OF_YEAR)
                if (isToday) {
                    "Completed"
                } else {
                    val dateStr = SimpleDateFormat("d MMM", Locale.getDefault()).format(date)
                    "Completed • $dateStr"
                }
            }.getOrDefault("Completed")
        }
    }

    /**
     * Returns an empty string when no start could be parsed.
     */
    fun formattedTimeOnly(): String {
        val epoch = parsedStartEpochMillis
        if (epoch <= 0L) return ""
        return runCatching {
            val zoneId = ZoneId.systemDefault()
            Instant.ofEpochMilli(epoch).atZone(zoneId).format(DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault()))
        }.getOrElse {
            runCatching {
                SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epoch))
            }.getOrDefault("")
        }
    }

    fun formattedEndTime(): String? = null

    companion object {
        /**
         * Live sorts first, then upcoming, then everything else, which includes matches that are
         * none of the three. Live and upcoming matches run by ascending start; the rest run by
         * descending effective end, so the most recently finished come first. Example: a live
         * match against an upcoming one returns -1.
         */
        fun compareStatusAndStartTime(m1: Match, m2: Match): Int {
            val statusOrder1 = if (m1.isLive) 0 else if (m1.isUpcoming) 1 else 2
            val statusOrder2 = if (m2.isLive) 0 else if (m2.isUpcoming) 1 else 2
            if (statusOrder1 != statusOrder2) return statusOrder1.compareTo(statusOrder2)
            return when (statusOrder1) {
                0 -> m1.parsedStartEpochMillis.compareTo(m2.parsedStartEpochMillis)
                1 -> m1.parsedStartEpochMillis.compareTo(m2.parsedStartEpochMillis)
                else -> m2.effectiveEndEpochMillis.compareTo(m1.effectiveEndEpochMillis)
            }
        }

        /**
         * Lowercases the input, decomposes it to NFD and strips combining marks, so "São Paulo
         * FC!" becomes "sao-paulo-fc". Characters outside ASCII letters, digits, whitespace,
         * underscore and hyphen are dropped, so fully non-Latin names yield "". Runs of space,
         * underscore or hyphen collapse to one hyphen, and edge hyphens are trimmed.
         */
        fun slugify(input: String): String {
            if (input.isBlank()) return ""
            return input.trim()
                .lowercase(Locale.ROOT)
                .let { 
                    Normalizer.normalize(it, Normalizer.Form.NFD)
                        .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "") 
                }
                .replace(Regex("[^a-zA-Z0-9\\s_-]"), "")
                .replace(Regex("[\\s_-]+"), "-")
                .trim('-')
        }

        /**
         * Tries parsers from strictest to loosest and returns the first success as epoch
         * milliseconds, or 0 when all fail.
         */
        fun parseTimeToEpoch(timeStr: String?): Long {
            if (timeStr.isNullOrBlank()) return 0L
            // Slash-separated dates are rewritten with hyphens, so they can reach the ISO parsers.
            val cleaned = timeStr.trim().replace("/", "-")

            // 1) Try OffsetDateTime.parse (handles ISO with offset like +05:30, Z, etc.)
            runCatching {
                // runCatching is inline, so this return exits parseTimeToEpoch on success. A parse
                // exception is swallowed, and the next strategy runs.
                return OffsetDateTime.parse(cleaned).toInstant().toEpochMilli()
            }

            // 2) If ISO-instant parse can handle trailing 'Z'
            runCatching {
                return Instant.parse(cleaned).toEpochMilli()
            }

            // 3) If format looks like "yyyy-MM-dd HH:mm" try replacing space with 'T' and parse as OffsetDateTime/Instant/LocalDateTime
            if (cleaned.contains(" ") && cleaned.contains("-")) {
                val isoLike = cleaned.replace(" ", "T")
                runCatching { return OffsetDateTime.parse(isoLike).toInstant().toEpochMilli() }
                runCatching { return Instant.parse(isoLike).toEpochMilli() }
                runCatching { return LocalDateTime.parse(isoLike).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
            }

            // 4) Try LocalDateTime.parse (ISO without zone)
            runCatching {
                return LocalDateTime.parse(cleaned).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }

            // 5) Try a set of common date/time patterns using SimpleDateFormat as a fallback
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm"
            )
            // Patterns without an offset are read in the device zone. SimpleDateFormat is lenient
            // by default, and parse(String) may stop before the end of the text.
            for (fmt in formats) {
                runCatching {
                    val sdf = SimpleDateFormat(fmt, Locale.US)
                    // If format contains 'Z' or an ISO offset, treat as UTC
                    if (fmt.contains("Z") || fmt.contains("XXX")) {
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                    }
                    val d = sdf.parse(cleaned)
                    if (d != null) return d.time
                }
            }

            // 6) Lastly, try pure numeric epoch (seconds or milliseconds)
            runCatching {
                // A value of up to ten characters counts as seconds and is multiplied by 1000,
                // while a thirteen-digit value is used as is. A leading minus sign counts toward
                // the length.
                val l = cleaned.toLong()
                // Up to 10 digits is treated as seconds and converted to millis
                return if (cleaned.length <= 10) l * 1000 else l
            }

            // Zero is the shared "unknown" value that every caller tests with <= 0.
            return 0L
        }
    }
}
