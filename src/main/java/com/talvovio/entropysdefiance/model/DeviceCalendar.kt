/*
 * Describes one device calendar; only selected is mutable, so it can change after creation.
 */
package com.talvovio.entropysdefiance.model

data class DeviceCalendar(
    val id: Long,
    val name: String,
    val color: Int,
    val account: String,
    val owner: String,
    val visible: Boolean,
    var selected: Boolean
)
