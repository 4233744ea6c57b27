/*
 * Carries one video's details, which ParserUtils.parseLiveVideos fills from the API reply and the
 * screens read through plain getters and setters. Every String field starts as an empty string,
 * and the ints and booleans start at 0 and false.
 */
package com.quarania.streamnow.model;

public class Video {
    private int videoId;
    private int userId;
    /**
     * With these defaults, a Video that had only some setters called never returns null from the
     * other string getters. For example, a Video with only its id set returns "" for its title.
     */
    private String userName = "";
    private String userImageURL = "";
    private String title = "";
    private String description = "";
    private String uniqueId = "";
    private String videoUrl = "";
    private String shareUrl = "";
    /**
     * Set from the reply's viewer_cnt key. A missing key leaves it at 0.
     */
    private int viewCount;
    private boolean followingUser;
    /**
     * The field name begins with is, so the accessors are isPrivate() and setPrivate(boolean), not
     * isIsPrivate().
     */
    private boolean isPrivate;
    /**
     * Set only from payment_status == 1 in ParserUtils. Any other status, or a missing one, stores
     * false.
     */
    private boolean paidItem;
    private String currency = "";
    /**
     * The price stays as the reply's text, so nothing here parses or rounds it. It is shown
     * together with currency.
     */
    private String amount = "";

    public int getVideoId() { return videoId; }
    public void setVideoId(int videoId) { this.videoId = videoId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserImageURL() { return userImageURL; }
    public void setUserImageURL(String userImageURL) { this.userImageURL = userImageURL; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public String getShareUrl() { return shareUrl; }
    public void setShareUrl(String shareUrl) { this.shareUrl = shareUrl; }
    public int getViewCount() { return viewCount; }
    public void setViewCount(int viewCount) { this.viewCount = viewCount; }
    public boolean isFollowingUser() { return followingUser; }
    public void setFollowingUser(boolean followingUser) { this.followingUser = followingUser; }
    public boolean isPrivate() { return isPrivate; }
    public void setPrivate(boolean isPrivate) { this.isPrivate = isPrivate; }
    public boolean isPaidItem() { return paidItem; }
    public void setPaidItem(boolean paidItem) { this.paidItem = paidItem; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
}
