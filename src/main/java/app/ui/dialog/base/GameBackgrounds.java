package app.ui.dialog.base;

import com.quaderel.gzyydct.R;

/**
 * Drawable tables of the game and result pages: board backgrounds, and the result gifs for a
 * pass and a fail.
 */
public class GameBackgrounds {
    public static final int[] backgrounds = {R.drawable.gradual_blue, R.drawable.gradual_lblue, R.drawable.gradual_yellow};
    public static final int[] passGifs = {R.drawable.animate_pass};
    public static final int[] failGifs = {R.drawable.animate_fail};
}
