/*
 * Serializable push payload. id is parsed as the integer notification id, and icon and picture
 * hold image URLs.
 */
package ie.nordavex.extremepush.api.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A push message. It travels to the library's components as an Intent extra.
 */
public class Message implements Serializable {

    public String id;
    public String title;
    public String text;
    public String icon;
    public String picture;
    public String sound;
    public String deeplink;
    /**
     * Starts as an empty map, so a fresh message can be looked up without a null check.
     */
    public Map<String, String> data = new HashMap<>();
    public List<MessageAction> actions;
}
