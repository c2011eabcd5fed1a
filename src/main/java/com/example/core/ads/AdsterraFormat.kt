package com.example.core.ads

/**
 * Stand-in for the ad network's banner units (an ad service, not rebuilt here): each format keeps
 * its real size, and buildHtml() gives a plain placeholder box of that size instead of the
 * network's ad script.
 */
enum class AdsterraFormat(val width: Int, val height: Int) {
    BANNER_300_250(300, 250),
    BANNER_160_600(160, 600),
    BANNER_160_300(160, 300),
    BANNER_320_50(320, 50),
    BANNER_468_60(468, 60),
    BANNER_728_90(728, 90);

    fun buildHtml(): String =
        "<html><body style=\"margin:0;background:#1E293B\">" +
            "<div style=\"width:${width}px;height:${height}px;display:flex;align-items:center;" +
            "justify-content:center;color:#94A3B8;font:12px sans-serif;border:1px solid #334155;" +
            "box-sizing:border-box\">Ad ${width}x$height</div></body></html>"
}
