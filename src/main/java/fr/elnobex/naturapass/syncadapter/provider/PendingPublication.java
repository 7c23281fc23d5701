/*
 * Holds one queued publication as plain fields, each with a getter and a setter and no checks.
 * Every field is a string except retryCount, so coordinates, tags, share lists, links and times
 * are kept as text in whatever format the code filling them uses, and readers must parse them.
 */
package fr.elnobex.naturapass.syncadapter.provider;

/**
 * A post or message waiting in the publication provider until SyncAdapter sends it. The id is
 * the guid sent to the server; type is one of the PublishcationEntry *_TYPE keys.
 */
public class PendingPublication {

    /**
     * Null until setId is called; nothing in this class makes an id.
     */
    private String id;
    private String type;
    private String content;
    private String observation;
    private String fileName;
    private String urlString;
    private String address;
    /**
     * lat, lon and altitude are strings, so an unset one is null rather than 0, and readers must
     * parse them before use.
     */
    private String lat;
    private String lon;
    private String altitude;
    private String legend;
    private String tags;
    private String share;
    private String withouts;
    private String publicationGroup;
    private String publicationChasse;
    /**
     * Stored as text, not as a number or date.
     */
    private String createdTime;
    private String color;
    /**
     * The only int field; a new object starts at 0 until setRetryCount changes it.
     */
    private int retryCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public String getWithouts() {
        return withouts;
    }

    public void setWithouts(String withouts) {
        this.withouts = withouts;
    }

    public String getPublicationGroup() {
        return publicationGroup;
    }

    public void setPublicationGroup(String publicationGroup) {
        this.publicationGroup = publicationGroup;
    }

    public String getPublicationChasse() {
        return publicationChasse;
    }

    public void setPublicationChasse(String publicationChasse) {
        this.publicationChasse = publicationChasse;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
