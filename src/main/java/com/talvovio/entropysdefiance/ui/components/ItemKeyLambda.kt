/*
 * Maps each index to the key computed from the item there.
 */
package com.talvovio.entropysdefiance.ui.components

internal class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
