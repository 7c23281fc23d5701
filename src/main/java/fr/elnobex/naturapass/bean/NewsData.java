/*
 * Holds one news item's title, text, time and photo as strings, filled in through setters; the
 * time stays as text and is not parsed into a date.
 */
package fr.elnobex.naturapass.bean;

/**
 * A news item.
 */
public class NewsData {
    private String title;
    private String content;
    private String time;
    private String photo;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
