/*
 * Groups fixed int values into three static arrays: title, size and color.
 */
package app.ui.dialog;

public final class AttrIds {
    public static final int[] titleAttrs = {2130903475, 2130903476, 2130903477};
    public static final int[] sizeAttrs = {2130903350, 2130903549};
    public static final int[] colorAttrs = {2130903597, 2130903598};
}
