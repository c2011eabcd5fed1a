/*
 * A one-argument function that ignores its input and always returns null.
 */
package com.example.features.home

object NullItemLambda : Function1<Any?, Nothing?> {
  override fun invoke(it: Any?): Nothing? = null
}
