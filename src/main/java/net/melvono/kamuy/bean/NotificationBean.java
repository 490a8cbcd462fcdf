/*
 * A plain holder for a title, a message and an optional link. It is not parcelable.
 */
package net.melvono.kamuy.bean;

public class NotificationBean {

    public String title;
    public String message;
    public String link;

    /**
     * Sets link to null.
     */
    public NotificationBean(String source, String title, String message) {
        this(source, title, message, null);
    }

    public NotificationBean(String source, String title, String message, String link) {
        this.title = title;
        this.message = message;
        this.link = link;
    }
}
