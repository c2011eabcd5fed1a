/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.example.features.home

class ItemKeyFunction(
  private val key: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? = key(items[i])
}
