/*
 * Holds one live-chat comment for CommentsAdapter. The constructor sets all six values, and only
 * the name, picture and text can be read back.
 */
package com.quarania.streamnow.model;

public class Comment {
    private int commentId;
    private int userId;
    private int liveVideoId;
    private String userName;
    private String userPicture;
    private String userComment;

    /**
     * The three ints come first and then the three strings, so swapping two ids or two strings
     * still compiles.
     */
    public Comment(int commentId, int userId, int liveVideoId, String userName, String userPicture, String userComment) {
        this.commentId = commentId;
        this.userId = userId;
        this.liveVideoId = liveVideoId;
        this.userName = userName;
        this.userPicture = userPicture;
        this.userComment = userComment;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPicture() {
        return userPicture;
    }

    public String getUserComment() {
        return userComment;
    }
}
