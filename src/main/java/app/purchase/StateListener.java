/*
 * Declares a deprecated callback interface with two no-argument, no-result notifications.
 */
package app.purchase;

@Deprecated
public interface StateListener {
    void onPrepare();
    void onFinish();
}
