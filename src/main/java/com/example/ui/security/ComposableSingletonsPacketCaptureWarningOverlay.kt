package com.example.ui.security

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Red shield icon centered in a box
@Composable
fun securityAlertIcon(){Box(contentAlignment=Alignment.Center){Icon(Icons.Filled.Shield,contentDescription="Security Alert",modifier=Modifier.size(36.dp),tint=Color(0xFFEF4444))}}

// Content of the "check again" button
@Composable
fun RowScope.checkAgainContent(){Icon(Icons.Filled.Refresh,null,modifier=Modifier.size(16.dp));Spacer (Modifier.width(6.dp));Text("Check Again & Resume",fontSize=13.sp,fontWeight=FontWeight.Bold)}

// Content of the "open settings" outlined button
@Composable
fun RowScope.openSettingsContent(){Icon(Icons.Filled.Settings,null,modifier=Modifier.size(16.dp));Spacer (Modifier.width(6.dp));Text("Open Network & VPN Settings",fontSize=12.sp)}
