/*
 * Adapts an item-based key function to index lookup over items.
 */
package com.talvovio.entropysdefiance.ui.components

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
