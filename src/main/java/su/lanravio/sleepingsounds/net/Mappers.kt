package su.lanravio.sleepingsounds.net

import java.time.Instant
import su.lanravio.sleepingsounds.model.CategoryItem
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.model.SongItem
import su.lanravio.sleepingsounds.net.response.CategoryResponse
import su.lanravio.sleepingsounds.net.response.PackResponse
import su.lanravio.sleepingsounds.net.response.SongResponse

// Server responses to local entities. Local ids stay 0: the repository keeps the local ids by serverId.

fun CategoryResponse.toCategoryItem(): CategoryItem = CategoryItem(
    serverId = id,
    name = name,
    // The server puts the category image's full URL in imageId.
    imageUrl = imageId ?: "",
    createdAt = parseTime(createdAt),
    updatedAt = parseTime(updatedAt),
)

fun PackResponse.toPackItem(): PackItem = PackItem(
    serverId = id,
    name = name,
    imageUrl = imageFullUrl,
    coverUrl = coverFullUrl,
    firstCategory = firstCategory,
    description = description,
    duration = duration,
    songsCount = songsCount,
    sleepingCount = sleeping,
    viewsCount = views,
    favorite = favorite,
    payable = payable,
    skuId = skuId,
    mood = mood,
    dreams = dreams,
    createdAt = parseTime(createdAt) ?: System.currentTimeMillis(),
    updatedAt = parseTime(updatedAt) ?: System.currentTimeMillis(),
)

fun SongResponse.toSong(localPackId: Long): SongItem = SongItem(
    serverId = id,
    packId = localPackId,
    name = name,
    url = fileUrl,
    duration = length,
    createdAt = parseTime(createdAt) ?: System.currentTimeMillis(),
    updatedAt = parseTime(updatedAt) ?: System.currentTimeMillis(),
)

/**
 * An ISO-8601 instant ("2024-05-01T10:00:00Z") as epoch milliseconds; null when absent or
 * unreadable (runCatching also covers devices without java.time).
 */
private fun parseTime(value: String?): Long? =
    value?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
