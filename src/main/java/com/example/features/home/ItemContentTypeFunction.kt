/*
 * Adapts a per-item content type function into a lookup by index into items.
 */
package com.example.features.home

class ItemContentTypeFunction(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
