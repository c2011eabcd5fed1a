package com.example.features.channels

// Default content type: every item maps to null.
class ChannelsItemsNoContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items under the same content type.
     */
    override fun invoke(it: Any?): Any? = null
}
