/*
 * Holds the colour used to tint the generated backdrop, as one shared static value. setColor maps
 * the preference codes "1" to "5" to fixed colour ints; any other string falls back to white.
 */
package snowfall;

import android.graphics.Color;

public class ColorPalette {
    public static int color = Color.WHITE;

    public static void setColor(String colorString) {
        if (colorString.equals("1")) {
            color = -2677210;
        }
        else if (colorString.equals("2")) {
            color = -14493150;
        }
        else if (colorString.equals("3")) {
            color = -15425303;
        }
        else if (colorString.equals("4")) {
            color = -1710823;
        }
        else if (colorString.equals("5")) {
            color = -8036184;
        }
        else {
            color = Color.WHITE;
        }
    }
}
