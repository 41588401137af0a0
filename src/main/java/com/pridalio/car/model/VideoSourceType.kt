package com.pridalio.car.model

/**
 * Names the three kinds of source a VideoItem's sourceType can hold.
 */
enum class VideoSourceType {
    LOCAL_FILE, DIRECT_STREAM, WEB_VIDEO
}
