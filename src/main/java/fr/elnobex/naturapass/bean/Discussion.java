/*
 * Holds one chat message as plain fields filled through setters. Every field is text except the
 * admin flag, and nothing here checks or converts the values. Ids, the creation time and the
 * owner's details therefore stay exactly as they were set.
 */
package fr.elnobex.naturapass.bean;

/**
 * A message of a hunt or group chat.
 */
public class Discussion {
    /**
     * The message id is text, like ownerId, not a number.
     */
    private String messageId;
    private String content;
    /**
     * The server's date text; it is not parsed into a date here.
     */
    private String created;
    private String ownerId;
    private String ownerFullName;
    private String ownerProfilePicture;
    private String ownerUserTag;
    private boolean userAdmin;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public void setOwnerFullName(String ownerFullName) {
        this.ownerFullName = ownerFullName;
    }

    public String getOwnerProfilePicture() {
        return ownerProfilePicture;
    }

    public void setOwnerProfilePicture(String ownerProfilePicture) {
        this.ownerProfilePicture = ownerProfilePicture;
    }

    public String getOwnerUserTag() {
        return ownerUserTag;
    }

    public void setOwnerUserTag(String ownerUserTag) {
        this.ownerUserTag = ownerUserTag;
    }

    public void setUserAdmin(boolean userAdmin) {
        this.userAdmin = userAdmin;
    }
}
