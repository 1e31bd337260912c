package app.purchase;

import android.view.View;

/**
 * Callback that receives a view.
 */
public interface ViewCallback {

    /**
     * @param view The view passed to the callback.
     */
    void onViewClick(View view);
}
