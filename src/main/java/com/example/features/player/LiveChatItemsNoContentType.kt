package com.example.features.player

/** Default content type function: every item gets a null content type. */
val LiveChatItemsNoContentType = { _: Any? -> null }
