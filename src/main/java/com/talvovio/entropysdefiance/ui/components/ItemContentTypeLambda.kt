/*
 * Maps each index to the content type of the item at that index.
 */
package com.talvovio.entropysdefiance.ui.components

internal class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
