/*
 * Carries one notification: who sent it, what it says, where it links and whether it was read.
 * Each field is set on its own through a setter, and nothing is checked or converted on the way
 * in, so ids, post ids and timestamps stay as the text they were given. The read flag is the only
 * derived value: it is kept as the raw integer and turned into a boolean only when read.
 */
package fr.elnobex.naturapass.bean;

/**
 * A notification of the user; type is the server event name, e.g. "user.friendship.asked".
 */
public class Notifications {
    private int id;
    private String type;
    private String content;
    private String link;
    private String postId;
    private String updated;
    private String senderId;
    private String senderFirstName;
    /**
     * Last name of the sender; the field and its accessors keep the name sendLastName as it
     * stands.
     */
    private String sendLastName;
    private String senderProfilePicture;
    private String senderUserTag;
    /**
     * Raw read flag as an integer; getReaded maps it to a boolean, so setReaded(1) reads back as
     * true and setReaded(2) as false.
     */
    private int readed;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public void setSenderFirstName(String senderFirstName) {
        this.senderFirstName = senderFirstName;
    }

    public String getSendLastName() {
        return sendLastName;
    }

    public void setSendLastName(String sendLastName) {
        this.sendLastName = sendLastName;
    }

    public String getSenderProfilePicture() {
        return senderProfilePicture;
    }

    public void setSenderProfilePicture(String senderProfilePicture) {
        this.senderProfilePicture = senderProfilePicture;
    }

    public String getSenderUserTag() {
        return senderUserTag;
    }

    public void setSenderUserTag(String senderUserTag) {
        this.senderUserTag = senderUserTag;
    }

    public void setReaded(int readed) {
        this.readed = readed;
    }

    /**
     * True when the notification was read (readed is 1).
     */
    public boolean getReaded() {
        // Only the exact value 1 counts as read: setReaded(0) and setReaded(-1) both give false.
        return readed == 1;
    }
}
