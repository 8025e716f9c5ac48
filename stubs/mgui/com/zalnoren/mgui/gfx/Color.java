/*
 * Stand-in for the color of the maker's GUI toolkit mGUI (com.zalnoren.mgui), which is not served;
 * it holds a java.awt color.
 */
package com.zalnoren.mgui.gfx;

public class Color {

    public static final Color blue = new Color(0x0000FF);
    public static final Color black = new Color(0x000000);

    final java.awt.Color awt;

    public Color(int rgb) {
        awt = new java.awt.Color(rgb);
    }
}
