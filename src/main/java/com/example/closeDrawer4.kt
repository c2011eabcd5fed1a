package com.example

import androidx.compose.material3.DrawerState

/**
 * Closes the navigation drawer.
 */
suspend fun closeDrawer4(drawerState: DrawerState) {
    // Suspends until the drawer is closed or the animation is cancelled.
    drawerState.close()
}
