/*
 * Maps one video JSON object to a Video by copying its keys one at a time with the opt getters. A
 * missing key therefore gives 0, false or an empty string instead of an exception.
 */
package com.quarania.streamnow.util;

import com.quarania.streamnow.model.Video;

import org.json.JSONObject;

public class ParserUtils {

    /**
     * Builds the Video from the "data" object of the API's single-video reply.
     */
    public static Video parseLiveVideos(JSONObject data) {
        Video video = new Video();
        video.setVideoId(data.optInt("video_id"));
        video.setUserId(data.optInt("user_id"));
        video.setUserName(data.optString("name"));
        video.setUserImageURL(data.optString("picture"));
        video.setTitle(data.optString("title"));
        video.setDescription(data.optString("description"));
        video.setUniqueId(data.optString("unique_id"));
        video.setVideoUrl(data.optString("video_url"));
        video.setShareUrl(data.optString("link"));
        video.setViewCount(data.optInt("viewer_cnt"));
        video.setFollowingUser(data.optBoolean("is_following"));
        video.setPrivate(data.optBoolean("is_private"));
        // Only a payment_status of 1 marks the video as paid. A value of 0 or 2, or a missing key
        // (read as 0), gives false.
        video.setPaidItem(data.optInt("payment_status") == 1);
        video.setCurrency(data.optString("currency"));
        video.setAmount(data.optString("amount"));
        return video;
    }
}
