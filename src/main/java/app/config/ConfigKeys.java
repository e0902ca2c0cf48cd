/*
 * Holds two static, non-final settings that any code in the app can read or reassign at runtime.
 */
package app.config;

/**
 * 配置相关接口
 */
public class ConfigKeys {
	
	//公钥
	public static String publicKey =  "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDENksAVqDoz5SMCZq0bsZwE+I3NjrANyTTwUVSf1+ec1PfPB4tiocEpYJFCYju9MIbawR8ivECbUWjpffZq5QllJg+19CB7V5rYGcEnb/M7CS3lFF2sNcRFJUtXUUAqyR3/l7PmpxTwObZ4DLG258dhE2vFlVGXjnuLs+FI2hg4QIDAQAB";

	/**
	 * Starts false and stays so until some code assigns it.
	 */
	public static boolean enabled = false;
}
