/*
 * Names analytics events and builds their JSON property objects. Callers send an enum constant's
 * name as the event name together with the matching props.
 */
package su.lanravio.sleepingsounds.metrics

import org.json.JSONObject

/**
 * Constant names are sent as event strings, so renaming a constant changes the event that gets
 * recorded.
 */
enum class UserEvents {
    OPEN_PACK,
    OPEN_PACK_FROM_FAVORITE,
    AUTH_FROM_TOUR_CLICKED,
    AUTH_FROM_FAVORITE_PANEL_CLICKED,
    AUTH_FROM_PROFILE_CLICKED,
    PLAY_PACK_CLICKED,
    PLAY_SONG_CLICKED,
    ADD_FAVORITE_CLICKED,
    REMOVE_FAVORITE_CLICKED,
    BUY_WEEKLY_CLICKED,
    BUY_YEARLY_CLICKED,
    ACTIVITY_STARTED,
    ACTIVITY_STOPPED;

    companion object {
        fun openPackProps(id: Long) =
            JSONObject().put("id", id)

        /**
         * org.json drops a key whose value is null, so playPackClickedProps(true, null, 2) gives
         * {"hasPayment":true,"trackIndex":2}.
         */
        fun playPackClickedProps(hasPayment: Boolean, packId: Long?, trackIndex: Int) =
            JSONObject()
                .put("hasPayment", hasPayment)
                .put("packId", packId)
                .put("trackIndex", trackIndex)

        /**
         * A null packId leaves the object empty.
         */
        fun favoriteClickedProps(packId: Long?) =
            JSONObject()
                .put("packId", packId)

        fun buyWeeklyProps(source: String?) =
            JSONObject().put("source", source)

        fun buyYearlyProps(source: String?) =
            JSONObject().put("source", source)

        /**
         * The time is read when the props are built, in epoch milliseconds.
         */
        fun activityStartedProps() =
            JSONObject().put("time", System.currentTimeMillis())

        fun activityStoppedProps() =
            JSONObject().put("time", System.currentTimeMillis())
    }
}
