package com.example

import androidx.compose.material3.DrawerState

/**
 * Toggles the drawer state: opens if closed, closes if open.
 */
suspend fun toggleDrawer(drawerState: DrawerState) {
    // State is read once at call time; either branch suspends while animating.
    if (drawerState.isClosed) {
        drawerState.open()
    } else {
        drawerState.close()
    }
}
