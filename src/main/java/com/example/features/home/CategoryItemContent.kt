/*
 * Renders one category circle for the name at index i, selected when it equals selectedCategory
 * ignoring case, with a count of the home matches in that category and a remembered callback that
 * reports the name when clicked.
 */
package com.example.features.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.core.model.Match

class CategoryItemContent(
  private val items: List<Any?>,
  private val selectedCategory: String,
  private val homeMatches: List<Match>,
  private val onCategorySelect: Function1<String, Unit>,
) {
  @Composable
  fun LazyItemScope.invoke(i: Int) {
    // Every entry in items must be a String, because any other value fails this cast.
    val category: String = items[i] as String
    val isSelected: Boolean = category.equals(selectedCategory, ignoreCase = true)
    val isAll: Boolean = category.equals("All", ignoreCase = true)
    // "All" and the named categories leave out basketball matches; "Basketball" counts only those.
    val count: Int = if (isAll) {
      homeMatches.count { !it.isBasketball() }
    } else {
      if (category.equals("Basketball", ignoreCase = true)) {
        homeMatches.count { it.isBasketball() }
      } else {
        homeMatches.count { it.category.equals(category, ignoreCase = true) && !it.isBasketball() }
      }
    }
    // Keyed on the callback and the category, so recompositions reuse the same lambda until either
    // one changes.
    val onClick: () -> Unit = remember(onCategorySelect, category) {
      { onCategorySelect(category) }
    }

    CategoryCircleItem(category, count, isSelected, onClick)
  }
}
