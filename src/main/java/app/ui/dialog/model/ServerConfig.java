package app.ui.dialog.model;

/**
 * Plain data holder with no logic; unset strings stay null and numbers stay 0.
 */
public class ServerConfig {
    public String key;
    public String path;
    public String domain;
    /** An 爱背单词 word (AbdcMain): headers = word id, retries = unit id, timeout = level, region = the
     * word, host/password = its two audio file names, user/domain their sources. */
    public int headers, retries, timeout;
    public String region, host, user, password, token, scheme;
    public String server;
    public String nickname;
    public String name;
    public String company;
    public String content;
    public String mimeType;

    public boolean enabled;
    /** Dictation (DtWordPaper/DtWordOnline): the word being played. */
    public boolean secure;

    public int port;
    public int version;
    public int type;
    public int status;
}
