/*
 * Summary of one chat conversation: the last message and its author, timestamps, the participant
 * list, a read flag, and optional links to a lounge or a group. getAllParticipants joins the
 * participants' full names for display, and getUserProfile picks a participant's picture by user
 * id. getItemType returns 1, the same value MesGroupItem returns.
 */
package fr.elnobex.naturapass.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Conversation implements Item, Serializable {

    public Conversation() {
    }


    public int id;
    public int lastMessageId;
    public int lastOwnerId;
    public String name;
    public String lastMessage;
    public String lastOwnerFirstName;
    public String lastOwnerLastName;
    public String lastOwnerUserTag;
    public String createdTime;
    public int type;
    public String updatedTime;
    public String lastUserImage;

    /**
     * Starts as an empty list, so both lookup methods work on a fresh instance; they still check
     * for null in case the field is replaced.
     */
    public ArrayList<FriendsList> participants = new ArrayList<FriendsList>();
    public boolean isRead = false;
    public String lastOwnerFullName;
    public MesLounges mesLounges;

    public MesGroupItem groupItem;

    /**
     * Appends each non-empty full name plus ", " and then cuts the last two characters: names "X",
     * "" and "Y" give "X, Y". Returns "" when the list is null or empty or holds no names.
     */
    public String getAllParticipants() {

        StringBuilder result = new StringBuilder();
        String strParticipants = "";

        if (participants != null && participants.size() != 0) {

            for (Iterator<FriendsList> iterator = participants.iterator(); iterator.hasNext(); ) {
                FriendsList person = iterator.next();
                if (!TextUtils.isEmpty(person.getFullname())) {
                    result.append(person.getFullname());
                    result.append(", ");
                }
            }
            strParticipants = result.toString();
            if (!TextUtils.isEmpty(strParticipants)) {
                strParticipants = strParticipants.substring(0, strParticipants.length() - 2);
            }

        }

        return strParticipants;

    }

    /**
     * Compares each participant's string id with the decimal form of userId, so 42 matches "42".
     * The loop does not stop at a match, so the last match wins. Returns null for a null or empty
     * list.
     */
    public String getUserProfile(int userId) {

        String url = null;

        if (participants != null && participants.size() != 0) {


            for (Iterator<FriendsList> iterator = participants.iterator(); iterator.hasNext(); ) {
                FriendsList person = iterator.next();
                if (person.getId().equals(String.valueOf(userId))) {
                    url = person.getProfilepicture();
                }
            }
            // fall back to the first participant's picture
            if (TextUtils.isEmpty(url)) {
                url = participants.get(0).getProfilepicture();
            }
        }

        return url;
    }

    @Override
    public int getItemType() {


        return 1;
    }
}
