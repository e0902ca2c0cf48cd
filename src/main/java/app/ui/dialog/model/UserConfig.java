package app.ui.dialog.model;

import java.io.Serializable;

/**
 * There is no explicit serialVersionUID, so field changes break previously serialized copies.
 */
public class UserConfig implements Serializable {
    public int version = 0;
    public String token = "";
    public String userId = "";
    /** A lesson slide: shown from timeMs of the play position, image file name and its URL. */
    public int timeMs;
    public String imageName;
    public String imageUrl;
}
