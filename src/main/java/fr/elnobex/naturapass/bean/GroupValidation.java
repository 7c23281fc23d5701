package fr.elnobex.naturapass.bean;

/**
 * A pending group join: the user asking (or invited) and the group.
 */
public class GroupValidation implements Item {
    public String userId;
    public String userFullname;
    public String userTag;
    public String userPhoto;

    public String groupId;
    public String groupName;
    public String groupTag;
    public String groupDesc;
    public String groupPhoto;
    public int groupAccess;
    public int groupNbSubscribers;
    public int groupNbAdmins;
    public int groupNbPending;

    @Override
    public int getItemType() {
        return 1;
    }
}
