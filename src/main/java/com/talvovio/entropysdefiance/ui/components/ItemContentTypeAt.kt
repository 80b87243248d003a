/*
 * Adapts an item-based content-type function to index lookup over items.
 */
package com.talvovio.entropysdefiance.ui.components

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
