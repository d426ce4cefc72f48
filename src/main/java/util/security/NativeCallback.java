/*
 * Callback that receives results in several shapes: detailed records, a code with text, messages,
 * and two kinds of byte arrays.
 */
package util.security;

public interface NativeCallback {
    void onDetailsReady(byte[] data, String first, String second, String third, boolean[] flags);

    void onCodeAndText(int code, String text, String detail);

    void onMessage(String message);
    void onPrimaryBytes(byte[] bytes);

    void onSecondaryBytes(byte[] bytes);
}
