/*
 * Keeps a map shape's identity, text, owner, sharing settings, color and center as plain fields,
 * with the geometry either in a subclass's point list or as raw JSON in boundJson. Nothing is
 * validated or derived here: each setter stores its value as given, and ids lists and timestamps
 * stay as strings.
 */
package fr.elnobex.naturapass.bean;

/**
 * A shape drawn on the map. The subclasses carry the geometry and set their own type; a plain
 * Shape takes its type from setType.
 */
public class Shape {
    /**
     * Type names are compared as strings; the polygon, polyline and rectangle subclasses each pass
     * theirs to setType in their constructor.
     */
    public static final String TYPE_CIRCLE = "circle";
    public static final String TYPE_POLYGON = "polygon";
    public static final String TYPE_POLYLINE = "polyline";
    public static final String TYPE_RECTANGLE = "rectangle";

    private int id;
    private int ownerId;
    /**
     * Null until setType is called, which each subclass constructor does; a later setType call
     * overwrites it.
     */
    private String type;
    private String title;
    private String description;
    private boolean isOwner;
    /**
     * The sharing level and the two share flags are stored as the given integers with no range
     * check.
     */
    private int sharing;
    private int shareFriend;
    private int shareMember;
    /**
     * Hunt ids and group ids are kept as one string each, not split into a list.
     */
    private String huntIds;
    private String groupIds;
    private String created;
    private String updated;
    private String color;
    // the "data" JSON (geometry and options) as stored in the cache
    private String boundJson;
    /**
     * Center of the shape, set separately from its geometry; nothing here computes it from the
     * points.
     */
    private double latCenter;
    private double lngCenter;
    // zoom the shape was last drawn at
    public float zoomLevel;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIsOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    public void setSharing(int sharing) {
        this.sharing = sharing;
    }

    public void setShareFriend(int shareFriend) {
        this.shareFriend = shareFriend;
    }

    public void setShareMember(int shareMember) {
        this.shareMember = shareMember;
    }

    public void setHuntIds(String huntIds) {
        this.huntIds = huntIds;
    }

    public void setGroupIds(String groupIds) {
        this.groupIds = groupIds;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    /**
     * Hex color without "#", e.g. "ff0000".
     */
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBoundJson() {
        return boundJson;
    }

    public void setBoundJson(String boundJson) {
        this.boundJson = boundJson;
    }

    public double getLatCenter() {
        return latCenter;
    }

    public void setLatCenter(double latCenter) {
        this.latCenter = latCenter;
    }

    public double getLngCenter() {
        return lngCenter;
    }

    public void setLngCenter(double lngCenter) {
        this.lngCenter = lngCenter;
    }
}
