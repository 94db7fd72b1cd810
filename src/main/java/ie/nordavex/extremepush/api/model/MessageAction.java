/*
 * Serializable with Message. A pressed button reports its id through the extras_push_clicked
 * extra.
 */
package ie.nordavex.extremepush.api.model;

import java.io.Serializable;

/**
 * A button of a push message.
 */
public class MessageAction implements Serializable {

    public String id;
    public String title;
}
