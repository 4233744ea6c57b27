/*
 * Retrofit turns each method into a form-encoded POST to its path under the configured API base
 * URL, with each @Field name sent as a form field. Every call returns the raw reply body as a
 * String, through the scalars converter that APIClient installs.
 */
package com.quarania.streamnow.network;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The backend's REST calls. Each carries the signed-in user's id and session token; the replies
 * are JSON, read as strings.
 */
public interface APIInterface {

    /**
     * Besides the caller and video ids, this call sends the device type and browser strings as
     * form fields.
     */
    @FormUrlEncoded
    @POST("videos/single")
    Call<String> getSingleVideo(@Field("id") int id, @Field("token") String token, @Field("video_id") int videoId,
                                @Field("device_type") String device, @Field("browser") String browser);

    @FormUrlEncoded
    @POST("videos/view_count")
    Call<String> updateViewCountForVideo(@Field("id") int id, @Field("token") String token, @Field("video_id") int videoId);

    /**
     * user_id is the account being acted on. id is always the caller's own id, the one that
     * matches the token.
     */
    @FormUrlEncoded
    @POST("users/follow")
    Call<String> followUser(@Field("id") int id, @Field("token") String token, @Field("user_id") int userId);

    @FormUrlEncoded
    @POST("users/unfollow")
    Call<String> unFollowUser(@Field("id") int id, @Field("token") String token, @Field("user_id") int userId);

    @FormUrlEncoded
    @POST("users/block")
    Call<String> blockUser(@Field("id") int id, @Field("token") String token, @Field("user_id") int userId);

    @FormUrlEncoded
    @POST("videos/close")
    Call<String> closeVideoStreaming(@Field("id") int id, @Field("token") String token, @Field("video_id") int videoId);

    @FormUrlEncoded
    @POST("videos/check")
    Call<String> checkVideoStreaming(@Field("id") int id, @Field("token") String token, @Field("video_id") int videoId);
}
