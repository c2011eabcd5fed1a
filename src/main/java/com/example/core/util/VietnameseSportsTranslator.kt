/*
 * Turns Vietnamese sports labels into English display strings through three independent functions,
 * for tournament, team and commentator stream names. The tournament and team functions trim and
 * lowercase the input and check a fixed lookup table first. On a miss they strip a known
 * Vietnamese prefix from the trimmed original, which keeps its casing. Team names also have a
 * leading or trailing Nữ marker rewritten as a trailing Women. The tables are read-only, so calls
 * share no mutable state and need no particular order.
 */
package com.example.core.util

object VietnameseSportsTranslator {
    // 1. Tournament Name Translation (Vietnamese -> English)
    private val tournamentMap = mapOf(
        "giải bóng đá ngoại hạng anh" to "English Premier League",
        "ngoại hạng anh" to "English Premier League",
        "giải bóng đá vô địch quốc gia tây ban nha" to "La Liga",
        "vô địch quốc gia tây ban nha" to "La Liga",
        "tây ban nha" to "La Liga",
        "la liga" to "La Liga",
        "giải bóng đá serie a italia" to "Serie A",
        "serie a italia" to "Serie A",
        "serie a" to "Serie A",
        "giải bóng đá vô địch quốc gia đức" to "Bundesliga",
        "vô địch quốc gia đức" to "Bundesliga",
        "bundesliga" to "Bundesliga",
        "giải bóng đá hạng hai đức" to "2. Bundesliga",
        "hạng hai đức" to "2. Bundesliga",
        "ligue 1" to "Ligue 1",
        "giải bóng đá vô địch quốc gia hà lan" to "Eredivisie",
        "vô địch quốc gia hà lan" to "Eredivisie",
        "eredivisie" to "Eredivisie",
        "giải bóng đá vô địch quốc gia bồ đào nha" to "Primeira Liga",
        "vô địch quốc gia bồ đào nha" to "Primeira Liga",
        "bồ đào nha" to "Primeira Liga",
        "primeira liga" to "Primeira Liga",
        "giải bóng đá ngoại hạng nga" to "Russian Premier League",
        "ngoại hạng nga" to "Russian Premier League",
        "giải ngoại hạng thổ nhĩ kỳ" to "Turkish Süper Lig",
        "ngoại hạng thổ nhĩ kỳ" to "Turkish Süper Lig",
        "süper lig" to "Turkish Süper Lig",
        "thổ nhĩ kỳ" to "Turkish Süper Lig",
        "giải vô địch quốc gia nhật bản" to "Japanese J1 League",
        "nhật bản" to "Japanese J1 League",
        "j1 league" to "Japanese J1 League",
        "giải vô địch quốc gia úc" to "Australian A-League",
        "vô địch quốc gia úc" to "Australian A-League",
        "a-league" to "Australian A-League",
        "giải vô địch quốc gia việt nam" to "V.League 1",
        "v-league" to "V.League 1",
        "v.league 1" to "V.League 1",
        "việt nam" to "V.League 1",
        "giải bóng đá ngoại hạng trung quốc" to "Chinese Super League",
        "ngoại hạng trung quốc" to "Chinese Super League",
        "giải bóng đá hạng nhất trung quốc" to "China League One",
        "hạng nhất trung quốc" to "China League One",
        "giải bóng đá liga 1 indonesia" to "Liga 1 Indonesia",
        "liga 1 indonesia" to "Liga 1 Indonesia",
        "indonesia" to "Liga 1 Indonesia",
        "major league soccer" to "Major League Soccer (MLS)",
        "mls" to "Major League Soccer (MLS)",
        "hiệp hội bóng rổ quốc gia nữ" to "WNBA",
        "hiệp hội bóng rổ quốc gia" to "NBA",
        "liên đoàn bóng rổ quốc gia úc" to "NBL (Australia)",
        "giải bóng rổ nam hàn quốc" to "Korean Basketball League (KBL)",
        "hàn quốc" to "Korean Basketball League (KBL)",
        "giải bóng rổ nam trung quốc" to "CBA (China)",
        "hạng nhất nữ anh" to "FA Women's Championship",
        "cúp c1" to "UEFA Champions League",
        "cúp c2" to "UEFA Europa League",
        "cúp c3" to "UEFA Europa Conference League",
        "champions league" to "UEFA Champions League",
        "europa league" to "UEFA Europa League",
        "cúp fa" to "FA Cup",
        "cúp liên đoàn anh" to "Carabao Cup",
        "cúp quốc gia" to "National Cup",
        "giao hữu quốc tế" to "International Friendly",
        "giao hữu câu lạc bộ" to "Club Friendly",
        "vòng loại world cup" to "World Cup Qualifiers",
        "vòng loại euro" to "Euro Qualifiers"
    )

    // 2. Team Name Exact Overrides
    private val teamExactMap = mapOf(
        "câu lạc bộ bóng đá thành phố manchester" to "Manchester City",
        "câu lạc bộ bóng đá manchester city" to "Manchester City",
        "thành phố manchester" to "Manchester City",
        "câu lạc bộ tottenham hotspur" to "Tottenham Hotspur",
        "câu lạc bộ afc ajax" to "AFC Ajax",
        "câu lạc bộ bóng đá bournemouth" to "Bournemouth",
        "câu lạc bộ bóng đá brentford" to "Brentford",
        "câu lạc bộ bóng đá fulham" to "Fulham",
        "câu lạc bộ bóng đá newcastle united" to "Newcastle United",
        "câu lạc bộ bóng đá rostov" to "FC Rostov",
        "câu lạc bộ bóng đá villarreal" to "Villarreal CF",
        "câu lạc bộ bóng đá zhixing đại liên" to "Dalian Yingbo",
        "clb western sydney" to "Western Sydney Wanderers",
        "clb coventry city" to "Coventry City",
        "clb hull city" to "Hull City",
        "hà nội" to "Hanoi FC",
        "hồng lĩnh hà tĩnh" to "Hong Linh Ha Tinh",
        "shb đà nẵng" to "SHB Da Nang",
        "thành phố hồ chí minh" to "Ho Chi Minh City FC",
        "quảng châu e-power fc" to "Guangzhou E-Power FC",
        "tân châu huệ long" to "Binzhou Huilong"
    )

    /**
     * Translates tournament name containing Vietnamese keywords to its official English name.
     */
    fun translateTournament(raw: String): String {
        // A blank input gets a fixed default label instead of an empty string, so whitespace-only
        // names never reach the table or the prefix stripping.
        if (raw.isBlank()) return "Football League"
        val cleaned = raw.trim()
        // Lowercasing makes the table lookup case-insensitive, while cleaned keeps the original
        // casing for the fallback result.
        val key = cleaned.lowercase()
        
        // Exact or substring match against known tournaments
        for ((k, v) in tournamentMap) {
            // mapOf keeps declaration order, so the first entry whose key occurs anywhere in the
            // input wins. That is why the longer "...quốc gia nữ" key sits before "...quốc gia": a
            // WNBA label never falls through to NBA. For example, "Giải bóng đá Ngoại hạng Anh"
            // lowercases to a string containing the first key and returns English Premier League.
            // Short keys such as "việt nam" match any name that contains them.
            if (key == k || key.contains(k)) {
                return v
            }
        }
        
        // Handle generic remains if specific match not found
        var translated = cleaned
        // Longer prefixes come before their shorter forms, so "Giải bóng đá vô địch quốc gia " is
        // removed whole. Otherwise "Giải bóng đá " would match first and leave "vô địch quốc gia
        // ..." behind.
        val prefixes = listOf(
            "Giải bóng đá vô địch quốc gia ",
            "Giải Bóng đá Vô địch Quốc gia ",
            "Giải bóng đá ngoại hạng ",
            "Giải Bóng đá Ngoại hạng ",
            "Giải vô địch quốc gia ",
            "Giải Vô địch Quốc gia ",
            "Giải bóng đá ",
            "Giải Bóng đá ",
            "Giải bóng rổ nam ",
            "Giải bóng rổ nữ ",
            "Giải bóng rổ ",
            "Hiệp hội bóng rổ ",
            "Hiệp hội Bóng rổ "
        )
        
        for (p in prefixes) {
            if (cleaned.startsWith(p, ignoreCase = true)) {
                // Example: "Giải bóng đá Hạng nhất Malaysia" matches no table key, so "Giải bóng
                // đá " is cut and "Hạng nhất Malaysia" is returned. Only the first matching prefix
                // is removed, hence the break.
                translated = cleaned.substring(p.length).trim()
                break
            }
        }
        
        // Fall back to the trimmed name if stripping the prefix left nothing
        return translated.ifBlank { cleaned }
    }

    /**
     * Translates team names from Vietnamese syntax and formatting to standard English Club names.
     */
    fun translateTeamName(raw: String): String {
        // Unlike translateTournament, a blank name comes back exactly as given, untrimmed.
        if (raw.isBlank()) return raw
        val cleaned = raw.trim()
        // The override table is consulted only with the whole trimmed, lowercased name, before any
        // prefix is removed. So "CLB Hà Nội" does not hit the "hà nội" entry and ends up as "Hà
        // Nội" after stripping.
        val key = cleaned.lowercase()
        
        // Exact matching map override
        teamExactMap[key]?.let { return it }
        
        // String prefixes removal
        var translated = cleaned
        // As with tournaments, "Câu lạc bộ bóng đá " must be tried before "Câu lạc bộ " so the
        // whole prefix is removed rather than leaving "bóng đá" in front of the name.
        val prefixes = listOf(
            "Câu lạc bộ bóng đá ",
            "Câu Lạc Bộ Bóng Đá ",
            "Câu lạc bộ ",
            "Câu Lạc Bộ ",
            "CLB ",
            "Clb "
        )
        
        for (p in prefixes) {
            if (cleaned.startsWith(p, ignoreCase = true)) {
                translated = cleaned.substring(p.length).trim()
                break
            }
        }
        
        // Suffix formatting for Women team
        if (translated.endsWith(" Nữ", ignoreCase = true)) {
            // " Nữ" is three characters, so dropping the last three leaves the base: "Hà Nội Nữ"
            // becomes "Hà Nội Women". Matching ignores case, so an upper-case marker is handled
            // too.
            val base = translated.substring(0, translated.length - 3)
            translated = base.trim() + " Women"
        } else if (translated.startsWith("Nữ ", ignoreCase = true)) {
             // A leading "Nữ " is also three characters, and the marker moves to the end, so "Nữ
             // Hà Nội" becomes "Hà Nội Women". Only one of the two forms is rewritten per call.
             val base = translated.substring(3)
             translated = base.trim() + " Women"
        }
        
        // Names that match no override, prefix or marker come back trimmed but otherwise
        // unchanged.
        return translated
    }

    /**
     * Translates commentator ("BLV") stream names into numbered server designations.
     */
    fun translateServerName(raw: String, index: Int): String {
        // index is zero-based and the label shows index + 1, so the first stream (index 0) is
        // Server 1.
        if (raw.isBlank()) return "Server ${index + 1}"
        val cleaned = raw.trim()
        
        // "BLV <name>" -> "Server n (<name>)", or "Server n" when no name follows
        if (cleaned.startsWith("BLV ", ignoreCase = true)) {
            // Four characters cover "BLV " including its space, so "BLV X" at index 2 yields
            // "Server 3 (X)". A bare "BLV" has no trailing space after trimming, so it does not
            // match this branch and is returned as is.
            val after = cleaned.substring(4).trim()
            return if (after.isNotBlank()) {
                "Server ${index + 1} ($after)"
            } else {
                "Server ${index + 1}"
            }
        }
        
        // Other names are only trimmed, and index plays no part in the result.
        return cleaned
    }
}
