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


    suspend fun addFavorite(packId: Long): DataResult<CommonResponse> {
        val result = service.addFavorite(packId)

        when (result) {
            is DataResult.Success -> {
                if (result.data.success == true) {
                    database.favoriteDao().insert(Favorite(packId = packId))
                }
            }
            else -> Unit
        }

        return result
    }

    suspend fun removeFavorite(packId: Long): DataResult<CommonResponse> {
        val result = service.removeFavorite(packId)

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
        return database.favoriteDao().loadAll().switchMap {
            database.packsDao().loadByIdIn(it.map { f -> f.packId })
        }
    }

    suspend fun syncFavorites(): DataResult<List<FavoriteResponse>> {
        val result = service.getFavorites()

        when (result) {

            is DataResult.Success -> {
                if (result.data?.isNotEmpty() == true) {
                    database.favoriteDao().deleteAll()
                    database.favoriteDao().insertAll(result.data.map {
                        Favorite(packId = it.packId)
                    })
                }
            }

            else -> Unit
        }
        return result
    }
}
