/*
 * Chainable setters that act at once on an activity's window: a transparent status bar with
 * content laid out beneath it, fullscreen on or off, and applying a StateBarDecorator. Each setter
 * returns this.
 */
package bar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 作用于 Activity 窗口与状态栏的设置
 */
public class StateBarHelper {
    private final Activity activity;

    public StateBarHelper(Activity activity) {
        this.activity = activity;
    }

    /** 透明状态栏，内容延伸到状态栏下 */
    public StateBarHelper setTranslucent(boolean translucent) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        if (translucent) {
            // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, the transparent color set next would not
            // take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            // LAYOUT_FULLSCREEN lets content draw under the status bar, and LAYOUT_STABLE keeps
            // the layout insets steady.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            // Turning translucency off clears only the two layout flags. The bar color and window
            // flag set earlier remain.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
        }
        return this;
    }

    /** 全屏：隐藏状态栏 */
    public StateBarHelper setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            // FLAG_FULLSCREEN hides the status bar; clearing it shows the bar again.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return this;
    }

    public StateBarHelper setDecorator(StateBarDecorator decorator) {
        // decorate is package-private, so activities outside this package reach it only through
        // this method.
        decorator.decorate(activity);
        return this;
    }
}
