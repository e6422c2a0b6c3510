/*
 * Keeps the local favorites table in step with the backend. Each change is sent to the server
 * first and written locally only when the server reports success. Packs are known by local id in
 * the app and by serverId on the wire, so the methods translate between the two through the packs
 * table.
 */
package su.lanravio.sleepingsounds.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.switchMap
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.model.Favorite
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.net.SoundsServiceManager
import su.lanravio.sleepingsounds.net.response.CommonResponse
import su.lanravio.sleepingsounds.net.response.FavoriteResponse
import su.lanravio.sleepingsounds.support.DataResult

class FavoriteRepository(private val database: SoundsDatabase, private val service: SoundsServiceManager) {


    /** The backend is sent the pack's serverId; the favorite row keeps the local id. */
    suspend fun addFavorite(packId: Long): DataResult<CommonResponse> {
        // An unknown local id returns a Success with success = false and makes no network call, so
        // callers must check the flag, not just the result type.
        val packItem = database.packsDao().getById(packId) ?: return DataResult.Success(CommonResponse(false))
        val result = service.addFavorite(packItem.serverId)

        when (result) {
            is DataResult.Success -> {
                // Only an explicit true writes the row; false or null leaves the table as it was,
                // and a non-success result is returned unchanged.
                if (result.data.success == true) {
                    database.favoriteDao().insert(Favorite(packId = packId))
                }
            }
            else -> Unit
        }

        return result
    }

    suspend fun removeFavorite(packId: Long): DataResult<CommonResponse> {
        val packItem = database.packsDao().getById(packId) ?: return DataResult.Success(CommonResponse(false))
        val result = service.removeFavorite(packItem.serverId)

        when (result) {
            is DataResult.Success -> {
                if (result.data.success == true) {
                    database.favoriteDao().deleteByPackId(packId)
                }
            }
            else -> Unit
        }

        return result
    }

    fun loadByPackId(packId: Long): LiveData<Favorite?> {
        return database.favoriteDao().loadByPackId(packId)
    }

    fun loadAll(): LiveData<List<PackItem>> {
        // Whenever the favorite rows change, switchMap replaces the packs query with one for the
        // current ids.
        return database.favoriteDao().loadAll().switchMap {
            database.packsDao().loadByIdIn(it.map { f -> f.packId })
        }
    }

    suspend fun syncFavorites(): DataResult<List<FavoriteResponse>> {
        val result = service.getFavorites()

        when (result) {

            is DataResult.Success -> {
                if (result.data != null) {
                    // The backend's packIds are server ids; a pack not stored locally is left out.
                    val localIds = database.packsDao().getAll().associate { it.serverId to it.id }
                    // The table is cleared and refilled as a whole. Example: server packIds [7,
                    // 9], with only serverId 7 stored locally as id 2, leave exactly one favorite,
                    // packId 2. A failed fetch skips this and keeps the old rows.
                    database.favoriteDao().deleteAll()
                    database.favoriteDao().insertAll(result.data.mapNotNull {
                        localIds[it.packId]?.let { id -> Favorite(packId = id) }
                    })
                }
            }

            else -> Unit
        }
        return result
    }
}
