package su.lanravio.sleepingsounds.support

import android.os.Bundle
import su.lanravio.sleepingsounds.model.SongItem

/**
 * Router interface
 */
interface Router {

    /**
     * Navigate to specific destination
     * @param action from nav graph
     */
    fun navigate(action: Int, args: Bundle? = null)

    /**
     * Navigate back
     * @param destination from nav graph
     */
    fun back(destination: Int? = null)

    /**
     * Navigate back with result value
     * @param result bundle
     */
    fun backWithResult(result: Bundle)

    /**
     * Получить данные результата
     */
    fun getResult(id: Int): Bundle?

    /**
     * Обратная связь
     */
    fun feedback()

    /**
     * Воспроизвести треки
     */
    fun playSongs(initTrack: Int, songs: List<SongItem>)

    /**
     * Поделиться текстом
     */
    fun share(text: String?)

    /**
     * Поделиться приложением
     */
    fun shareApp()

    /**
     * Пауза
     */
    fun pause()

    /**
     * Оценить приложение
     */
    fun rateUs()

    /**
     * Открыть страницу с лицензиями
     */
    fun openLicenses()

    /**
     * Открыть страницу с политикой
     */
    fun openPolicies()

    /**
     * Открыть страницу в вики
     */
    fun openWiki(url: String)
}
