/*
 * Closes the given Material 3 drawer and suspends while it animates shut.
 */
package com.example

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
