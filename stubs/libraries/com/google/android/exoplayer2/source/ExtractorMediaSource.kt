// Stand-in for ExoPlayer's ExtractorMediaSource (removed from ExoPlayer before 2.14, so 2.14.2 lacks it): a
// MediaSource with the old constructor (uri, data source factory, extractors factory, event handler, event
// listener) that hands on to the served ProgressiveMediaSource, which does that work in 2.14.2.
package com.google.android.exoplayer2.source

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.IOException

class ExtractorMediaSource(
    uri: Uri,
    dataSourceFactory: DataSource.Factory,
    extractorsFactory: ExtractorsFactory,
    eventHandler: Handler?,
    eventListener: EventListener?,
) : CompositeMediaSource<Void>() {

    /** Hears load errors of the media, on the given event handler's thread. */
    interface EventListener {
        fun onLoadError(error: IOException)
    }

    private val progressive: MediaSource =
        ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri))

    init {
        if (eventHandler != null && eventListener != null) {
            progressive.addEventListener(eventHandler, object : MediaSourceEventListener {
                override fun onLoadError(
                    windowIndex: Int,
                    mediaPeriodId: MediaSource.MediaPeriodId?,
                    loadEventInfo: LoadEventInfo,
                    mediaLoadData: MediaLoadData,
                    error: IOException,
                    wasCanceled: Boolean,
                ) {
                    eventListener.onLoadError(error)
                }
            })
        }
    }

    override fun getMediaItem(): MediaItem = progressive.mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        prepareChildSource(null, progressive)
    }

    override fun onChildSourceInfoRefreshed(id: Void?, mediaSource: MediaSource, timeline: Timeline) {
        refreshSourceInfo(timeline)
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        progressive.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        progressive.releasePeriod(mediaPeriod)
    }
}
