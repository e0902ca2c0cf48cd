/*
 * A plain holder of public, mutable fields with no methods, so callers read and write each value
 * directly and nothing here checks or copies them.
 */
package app.ui.dialog.model;

public class DeviceInfo {
    /**
     * These five strings, like channel below, have no initializer, so they start null, while most
     * later string fields start as empty strings.
     */
    public String deviceId;
    public String appVersion;
    public String clientId;
    public String clientSecret;
    public String apiBase;

    public int platform;
    public boolean enableLog = true;
    public int retryLimit = 0;
    public boolean debug = false;
    /**
     * This is the only field with a negative default, and the class gives -1 no meaning of its
     * own.
     */
    public int maxRetries = -1;
    public String userAgent = "";
    public String language = "";
    public int flavor = 0;
    public int buildType = 0;
    public String proxyHost = "";
    public String proxyPort = "";
    public String cacheDir = "";
    public String region = "";
    public String locale = "";
    public double latitude = 0;
    public double longitude = 0;
    public double altitude = 0;
    public double density = 0;
    public String screenSize = "";
    public String osVersion = "";
    public String carrier = "";
    public int networkType = 0;
    public String manufacturer = "";
    public String model = "";
    public String brand = "";
    public String sdkVersion = "";
    public String packageName = "";
    public String installer = "";
    public String referrer = "";
    public String timezone = "";
    public int batteryLevel = 0;
    public String sessionId = "";
    public String eventName = "";
    public String eventPayload = "";
    public String uploadUrl = "";
    public String configUrl = "";
    public int batchSize = 0;
    public String tag = "";
    public String fallbackUrl = "";
    public String signKey = "";
    public String token = "";
    public String nonce = "";
    public int sampleRate = 0;
    /**
     * It has no default, so it stays null until set, unlike the empty-string fields above it.
     */
    public String channel;
}
