package com.example.core.ads

/** Part of the ad stand-in (see AdsterraFormat): picks a banner format for the screen. */
object AdsterraConfig {
    /** The widest horizontal banner that fits the screen width (in dp). */
    fun getAdaptiveHorizontalBanner(screenWidthDp: Int): AdsterraFormat = when {
        screenWidthDp >= AdsterraFormat.BANNER_728_90.width -> AdsterraFormat.BANNER_728_90
        screenWidthDp >= AdsterraFormat.BANNER_468_60.width -> AdsterraFormat.BANNER_468_60
        else -> AdsterraFormat.BANNER_320_50
    }
}
