/*
 * XXPermissions interceptor that adds a white panel with a title and description at the top of the
 * activity's decor view just before the permission request starts. The panel is removed when the
 * request finishes. The panel field links the two callbacks, so an instance handles one request at
 * a time.
 */
package app.rationale;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.permissions.IPermissionInterceptor;

import java.util.List;

/**
 * 申请权限期间在页面顶部显示权限用途说明，申请结束后移除
 */
public class PermissionRationale implements IPermissionInterceptor {

    private final String title;
    private final String description;
    /**
     * Holds the panel between launch and finish; it is null when no panel is shown.
     */
    private LinearLayout panel;

    public PermissionRationale(String title, String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public void launchPermissionRequest(Activity activity, List<String> permissions, Runnable start) {
        // A new panel is built on each launch, so the title and description always come from this
        // instance.
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        // Padding is given in raw pixels, not scaled by density.
        panel.setPadding(40, 40, 40, 40);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        TextView descriptionView = new TextView(activity);
        descriptionView.setText(description);
        descriptionView.setTextColor(Color.DKGRAY);
        panel.addView(titleView);
        panel.addView(descriptionView);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The panel is attached before start.run(), so it is already on screen when the system
        // permission dialog appears. Running start hands control back to XXPermissions.
        start.run();
    }

    @Override
    public void finishPermissionRequest(Activity activity, List<String> permissions) {
        // The null check lets finish run without a matching launch. Resetting the field makes a
        // second finish call do nothing.
        if (panel != null) {
            ((ViewGroup) activity.getWindow().getDecorView()).removeView(panel);
            panel = null;
        }
    }
}
