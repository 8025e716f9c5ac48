/*
 * Stand-in for the image of the maker's GUI toolkit mGUI (com.zalnoren.mgui), which is not served;
 * it holds a java.awt image.
 */
package com.zalnoren.mgui.gfx;

public class Image {

    final java.awt.Image awt;

    public Image(java.awt.Image awt) {
        this.awt = awt;
    }
}
