/*
 * Applies a StateBarViewConfig to an activity. In CUSTOM mode it sets the status bar color with
 * the given alpha. In every mode it sets light or dark status bar icons and replaces the top
 * padding of the content view. It is invoked through StateBarHelper.setDecorator, and the padding
 * step needs setContentView to have run already.
 */
package bar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.graphics.ColorUtils;

import config.BarMode;
import config.StateBarViewConfig;

/**
 * 按 StateBarViewConfig 设置状态栏颜色、字体深浅和内容留白
 */
public class StateBarDecorator {
    private final StateBarViewConfig config;

    public StateBarDecorator(StateBarViewConfig config) {
        this.config = config;
    }

    void decorate(Activity activity) {
        Window window = activity.getWindow();
        if (config.getMode() == BarMode.CUSTOM) {
            // Alpha is a fraction scaled to 0..255 and replaces the color's own alpha. For
            // example, 0.5 gives Math.round(127.5) = 128.
            window.setStatusBarColor(ColorUtils.setAlphaComponent(config.getColor(), Math.round(config.getAlpha() * 255)));
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // A dark font means setting LIGHT_STATUS_BAR, which draws dark icons. OR and AND-NOT
        // change only this flag and keep the other visibility flags.
        decor.setSystemUiVisibility(config.isDarkFont()
                ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The first child of android.R.id.content is the layout set by setContentView. If there is
        // none, the padding step is skipped. Only the top padding is replaced.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (content != null) {
            content.setPadding(content.getPaddingLeft(), config.getPadding(), content.getPaddingRight(), content.getPaddingBottom());
        }
    }
}
