/*
 * Mutable record for one map post kept locally: its position, legend and pictogram, sharing flags,
 * group and hunt strings, owner details and two long timestamps. It has no behaviour of its own.
 * Callers either fill the public fields directly after the empty constructor or pass every value
 * at once through the full constructor.
 */
package fr.elnobex.naturapass.bean;

public class CarteLocal {

    public int postId;

    public int ownerId;

    public String type;

    public double lat;

    public double lon;

    public String legend;

    public String picto;

    public int sharing;

    public String groups;

    public String hunts;

    public int isSharingFriend;

    public int isSharingMember;

    public int user_id;

    public int category_id;

    public long updateTime;

    public String sharedUsers;

    public String ownerName;

    public String text;

    public long createdTime;


    public CarteLocal() {

    }
    /**
     * Arguments are positional and many share a type, so order matters: user_id comes second and
     * owner_id third, and they land in separate fields user_id and ownerId, while shareUsers is
     * stored in sharedUsers. Swapping two int or String arguments still compiles and silently
     * stores the wrong values.
     */
    public CarteLocal(int postId, int user_id, int owner_id, String type, double lat, double lon,
                      String legend, String picto, int sharing, String groups, String hunts,
                      int isSharingFriend, int isSharingMember, int category_id, long updateTime, String ownerName, String text, String shareUsers, long createdTime) {
        this.postId = postId;
        this.ownerId = owner_id;
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.legend = legend;
        this.picto = picto;
        this.sharing = sharing;
        this.groups = groups;
        this.hunts = hunts;
        this.isSharingFriend = isSharingFriend;
        this.isSharingMember = isSharingMember;
        this.user_id = user_id;
        this.category_id = category_id;
        this.updateTime = updateTime;
        this.sharedUsers = shareUsers;
        this.ownerName = ownerName;
        this.text = text;
        this.createdTime = createdTime;
    }

}
