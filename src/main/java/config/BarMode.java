package config;

/**
 * 状态栏模式：CUSTOM 使用 StateBarViewConfig 给出的颜色
 */
public enum BarMode {
    CUSTOM
}
