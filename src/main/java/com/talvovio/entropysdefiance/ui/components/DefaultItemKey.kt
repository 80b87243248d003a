package com.talvovio.entropysdefiance.ui.components

/**
 * Gives a null key for every item, so no item gets an explicit key.
 */
object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
