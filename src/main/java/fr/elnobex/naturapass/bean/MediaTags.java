package fr.elnobex.naturapass.bean;

/**
 * Plain holder. Every field is a String, including checked and created, and this class does no
 * parsing or checking of them.
 */
public class MediaTags {

    private String id;
    private String name;
    private String created;
    private String checked;

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param tag_id the id to set
     */
    public void setId(String tag_id) {
        this.id = tag_id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param tag_name the name to set
     */
    public void setName(String tag_name) {
        this.name = tag_name;
    }

    /**
     * @return the created
     */
    public String getCreated() {
        return created;
    }

    /**
     * @param tag_created the created to set
     */
    public void setCreated(String tag_created) {
        this.created = tag_created;
    }

    /**
     * @return the checked
     */
    public String getChecked() {
        return checked;
    }

    /**
     * @param tag_checked the checked to set
     */
    public void setChecked(String tag_checked) {
        this.checked = tag_checked;
    }

}
