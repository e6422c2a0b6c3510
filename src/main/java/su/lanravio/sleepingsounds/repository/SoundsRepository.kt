/*
 * Keeps a local database of categories, packs and songs in step with the server, and exposes reads
 * either as LiveData or as plain lists. syncAllCategories fetches one response and, on success,
 * writes it in a fixed order: categories, packs, pack-category links, then songs. The link and
 * song steps look up packs by serverId in the database, so they rely on the packs having been
 * written first. The category, pack and song merges reuse local row ids for items already stored,
 * insert the full server list, then delete local rows the server no longer lists. MediatorUnlocked
 * turns payment and subscription LiveData into a single unlocked flag.
 */
package su.lanravio.sleepingsounds.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.model.CategoryItem
import su.lanravio.sleepingsounds.model.PackCategory
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.model.Payment
import su.lanravio.sleepingsounds.model.SongItem
import su.lanravio.sleepingsounds.model.Subscription
import su.lanravio.sleepingsounds.net.SoundsServiceManager
import su.lanravio.sleepingsounds.net.response.GetCategoriesResponse
import su.lanravio.sleepingsounds.net.response.PackResponse
import su.lanravio.sleepingsounds.net.toCategoryItem
import su.lanravio.sleepingsounds.net.toPackItem
import su.lanravio.sleepingsounds.net.toSong
import su.lanravio.sleepingsounds.support.DataResult

class SoundsRepository(private val database: SoundsDatabase, private val service: SoundsServiceManager) {

    /**
     * buildSoundItems(5, ...) uses an inclusive range, so this holds six placeholder packs with
     * ids 0 to 5.
     */
    val sounds = buildSoundItems(5, "pre_")

    fun loadByCategory(category: String) = database.packsDao().loadByCategory(category)

    /**
     * The service result is returned as is, even on failure; the database is written only when the
     * result is Success.
     */
    suspend fun syncAllCategories(): DataResult<GetCategoriesResponse> {
        val result = service.getAllCategories()

        if (result is DataResult.Success) {
            updateCategories(result.data.categories.map { it.toCategoryItem() })
            updatePackItems(result.data.packs.map { it.toPackItem() })
            updatePackCategories(result.data.packs)
            updateSongs(result.data.packs)
        }

        return result
    }

    /**
     * Only server packs that already have a local row get their songs merged; the rest are
     * skipped.
     */
    private fun updateSongs(itemsData: List<PackResponse>) {
        val localItems = database.packsDao().getAll()
        val localMap = localItems.associateBy { it.serverId }

        itemsData.forEach { packItem ->
            val localItem = localMap[packItem.id] ?: return@forEach
            val songItems = packItem.songs.map { it.toSong(localItem.id) }

            updateServerItems(localItem.id, songItems)
        }
    }

    /**
     * Merges by serverId. For example, with local songs {1, 2} and server songs {2, 3}, server
     * song 2 takes the local row id, song 3 keeps the id toSong gave it, and local song 1 is
     * deleted.
     */
    private fun updateServerItems(localPackId: Long, itemsData: List<SongItem>) {
        val localItems = database.songsDao().getByPackId(localPackId)
        val dataMap = itemsData.associateBy { it.serverId }
        val toDelete = localItems.filter { dataMap[it.serverId] == null }

        // Copies each matching local id onto its server item, so the insert lines up with the
        // stored row.
        localItems.forEach { localItem -> dataMap[localItem.serverId]?.also { it.id = localItem.id } }

        // Inserts run before deletes; toDelete only holds rows whose serverId is absent from the
        // new data.
        database.songsDao().insert(itemsData)
        database.songsDao().delete(toDelete)
    }

    /**
     * Rebuilds the pack-category links from scratch instead of merging them.
     */
    private fun updatePackCategories(itemsData: List<PackResponse>) {
        val localItems = database.packsDao().getAll()
        val localMap = localItems.associateBy { it.serverId }
        val categories: MutableList<PackCategory> = mutableListOf()

        // A pack with null categories adds no links. For any other pack, the !! throws if its
        // serverId has no local row, which updatePackItems is expected to prevent by running
        // first.
        itemsData.forEach { pack ->
            pack.categories?.forEach { categoryId ->
                val packCategory = PackCategory(
                    packId = localMap[pack.id]!!.id,
                    categoryId = categoryId.toLong()
                )

                categories += packCategory
            }
        }

        // Clearing the table before inserting drops links for categories or packs that vanished
        // from the response.
        database.packCategoryDao().deleteAll()
        database.packCategoryDao().insert(categories)
    }

    /**
     * Uses the same merge-by-serverId steps as updateCategories and updateServerItems.
     */
    private fun updatePackItems(items: List<PackItem>) {
        val localItems = database.packsDao().getAll()
        val dataMap = items.associateBy { it.serverId }
        val toDelete = localItems.filter { dataMap[it.serverId] == null }

        localItems.forEach { localItem -> dataMap[localItem.serverId]?.also { it.id = localItem.id } }

        database.packsDao().insert(items)
        database.packsDao().delete(toDelete)
    }

    private fun updateCategories(categories: List<CategoryItem>) {
        val localItems = database.categoryDao().getAll()
        val dataMap = categories.associateBy { it.serverId }
        val toDelete = localItems.filter { dataMap[it.serverId] == null }

        localItems.forEach { localItem -> dataMap[localItem.serverId]?.also { it.id = localItem.id } }

        database.categoryDao().insert(categories)
        database.categoryDao().delete(toDelete)
    }

    fun loadCategories(): LiveData<List<CategoryItem>> = database.categoryDao().loadAll()

    // A category id of -1 stands for all packs.
    suspend fun loadByCategoryId(categoryId: Long): LiveData<List<PackItem>> {
        if (categoryId == -1L) {
            return database.packsDao().loadAll()
        }

        // Gets the pack ids linked to the category, then observes just those packs.
        val packIds = database.packCategoryDao().getPacksByCategoryId(categoryId)
        return database.packsDao().loadIn(packIds)
    }

    /**
     * Same lookup as loadByCategoryId, but it returns a one-off list instead of LiveData.
     */
    suspend fun getByCategoryId(categoryId: Long): List<PackItem> {
        if (categoryId == -1L) {
            return database.packsDao().getAll()
        }

        val packIds = database.packCategoryDao().getPacksByCategoryId(categoryId)
        return database.packsDao().getIn(packIds)
    }

    private fun buildSoundItems(count: Int, prefix: String): List<PackItem> = (0..count).map { index ->
        PackItem(
            id = index.toLong(),
            serverId = index.toLong(),
            imageUrl = "https://i.stack.imgur.com/QLHNc.png",
            name = "${prefix}qweqwe",
            firstCategory = "ALL",
            duration = 18000,
            songsCount = 0, sleepingCount = 0, viewsCount = 0, favorite = false
        )
    }

    fun loadSongs(packId: Long) = database.songsDao().loadByPackId(packId)

    fun getSongs(packId: Long) = database.songsDao().getByPackId(packId)

    fun loadById(packId: Long) = database.packsDao().loadById(packId)
    fun getById(packId: Long) = database.packsDao().getById(packId)

    suspend fun sendViewEvent(packId: Long): DataResult<Boolean> {
        // An unknown local pack id gives Success(false) and no network call is made.
        val packItem = database.packsDao().getById(packId) ?: return DataResult.Success(false)

        // The server is sent the pack's serverId, not the local id.
        val response = service.postViewEvent(packId = packItem.serverId)
        return try {
            // A missing or null success flag counts as false. Loading stays null when it has no
            // data.
            when (response) {
                is DataResult.Error -> DataResult.Error(response.error)
                is DataResult.Success -> DataResult.Success(response.data.success == true)
                is DataResult.Loading -> DataResult.Loading(response.data?.let { it.success == true })
            }
        } catch (e: Exception) {
            DataResult.Error(e)
        }
    }

    suspend fun sendSleepingEvent(packId: Long): DataResult<Boolean> {
        val packItem = database.packsDao().getById(packId) ?: return DataResult.Success(false)

        val response = service.postSleepEvent(packId = packItem.serverId)
        return try {
            when (response) {
                is DataResult.Error -> DataResult.Error(response.error)
                is DataResult.Success -> DataResult.Success(response.data.success == true)
                is DataResult.Loading -> DataResult.Loading(response.data?.let { it.success == true })
            }
        } catch (e: Exception) {
            DataResult.Error(e)
        }
    }

    suspend fun getPacks(): List<PackItem> = getByCategoryId(-1)

    /**
     * Packs with a null skuId are dropped.
     */
    suspend fun getAllSkus(): List<String> = getByCategoryId(-1)
        .map { it.skuId }
        .filterNotNull()

    /**
     * Each call builds a new mediator over the payment and subscription sources.
     */
    suspend fun loadIsUnlocked(packId: Long): LiveData<Boolean> {
        val liveData = MediatorUnlocked(database.paymentDao().loadByPackId(packId), database.subscriptionDao().loadAll())
        return liveData
    }


    // Emits once both sources have arrived: unlocked if the pack was paid for or any subscription exists.
    class MediatorUnlocked(paymentData: LiveData<Payment?>, subsData: LiveData<List<Subscription>>) : MediatorLiveData<Boolean>() {
        /**
         * The arrived flags keep the mediator from emitting a value until both sources have
         * reported at least once.
         */
        private var paymentArrived = false
        private var subsArrived = false
        private var hasPayment = false
        private var hasSubs = false

        init {
            this.addSource(paymentData) { payment ->
                paymentArrived = true
                hasPayment = payment != null
                update()
            }

            this.addSource(subsData) { subs ->
                subsArrived = true
                hasSubs = subs.isNotEmpty()
                update()
            }
        }

        /**
         * Emits true if a payment row exists or the subscription list is non-empty. postValue
         * delivers the value on the main thread.
         */
        fun update() {
            if (paymentArrived && subsArrived) {
                this.postValue(hasPayment || hasSubs)
            }
        }
    }
}
