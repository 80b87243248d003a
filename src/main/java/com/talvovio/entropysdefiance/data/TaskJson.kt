/*
 * Writes a LocalDateTime as a single ISO string and parses it back with the same formatter.
 */
package com.talvovio.entropysdefiance.data

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Encodes a date-time as a plain ISO "yyyy-MM-ddTHH:mm:ss" string, as LocalDateSerializer does for
 * dates.
 */
object LocalDateTimeSerializer : KSerializer<LocalDateTime> {
    /**
     * The output has no offset or zone, and a fraction appears only for nonzero nanoseconds; for
     * example, 09:05 gives "T09:05:00".
     */
    private val formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LocalDateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDateTime) {
        encoder.encodeString(value.format(formatter))
    }

    /**
     * A malformed string throws here, and parseTasks then reports the whole file read as Failure.
     */
    override fun deserialize(decoder: Decoder): LocalDateTime =
        LocalDateTime.parse(decoder.decodeString(), formatter)
}
