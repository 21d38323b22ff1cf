package app.widget;

/**
 * Receives the outcome of a call-control action started from the home-screen widget: a null
 * message means success, otherwise the text to show (unless the action was silent).
 */
public interface WidgetActionListener {

    void onActionResult(int action, boolean silent, String message);
}
