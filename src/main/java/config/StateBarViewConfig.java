/*
 * Chainable appearance settings read by StateBarDecorator. The defaults are CUSTOM mode, dark font
 * off, alpha 1, color 0 and padding 0.
 */
package config;

/**
 * 状态栏外观：模式、深色字体、透明度、颜色与内容顶部留白
 */
public class StateBarViewConfig {
    private BarMode mode = BarMode.CUSTOM;
    private boolean darkFont;
    /**
     * A fraction that StateBarDecorator scales to 0..255. It is not clamped here.
     */
    private float alpha = 1f;
    private int color;
    /**
     * Pixel value that replaces the content view's top padding.
     */
    private int padding;

    public StateBarViewConfig setMode(BarMode mode) {
        this.mode = mode;
        return this;
    }

    public StateBarViewConfig setDarkFont(boolean darkFont) {
        this.darkFont = darkFont;
        return this;
    }

    public StateBarViewConfig setAlpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public StateBarViewConfig setColor(int color) {
        this.color = color;
        return this;
    }

    public StateBarViewConfig setPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public BarMode getMode() {
        return mode;
    }

    public boolean isDarkFont() {
        return darkFont;
    }

    public float getAlpha() {
        return alpha;
    }

    public int getColor() {
        return color;
    }

    public int getPadding() {
        return padding;
    }
}
