package fr.elnobex.naturapass.bean;

/**
 * A cached chat: the messages of one conversation as JSON text.
 */
public class ChatItem {
    public int conversationId;
    public int memberId;
    public String messages;
    public int currentId;

    public ChatItem(int conversationId, int memberId, String messages, int currentId) {
        this.conversationId = conversationId;
        this.memberId = memberId;
        this.messages = messages;
        this.currentId = currentId;
    }
}
