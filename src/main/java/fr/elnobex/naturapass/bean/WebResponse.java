package fr.elnobex.naturapass.bean;

/**
 * A server answer: the HTTP status code (1000 when the server could not be reached) and the body.
 */
public class WebResponse {
    public int code;
    public String content;

    public WebResponse() {
    }

    public WebResponse(int code, String content) {
        this.code = code;
        this.content = content;
    }
}
