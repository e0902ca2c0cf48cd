package app.ui.dialog.model;

/**
 * Plain data holder with no logic; unset strings stay null and numbers stay 0.
 */
public class ServerConfig {
    public String key;
    public String path;
    public String domain;
    public String server;
    public String nickname;
    public String name;
    public String company;
    public String content;
    public String mimeType;

    public boolean enabled;

    public int port;
    public int version;
    public int type;
    public int status;
}
