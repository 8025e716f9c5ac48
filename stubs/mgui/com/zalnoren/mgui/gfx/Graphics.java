/*
 * Stand-in for the graphics of the maker's GUI toolkit mGUI (com.zalnoren.mgui), which is not
 * served; it draws through a java.awt graphics.
 */
package com.zalnoren.mgui.gfx;

public class Graphics {

    private final java.awt.Graphics g;

    public Graphics(java.awt.Graphics g) {
        this.g = g;
    }

    public void setColor(Color c) {
        g.setColor(c.awt);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void drawImage(Image img, int x, int y, int width, int height) {
        g.drawImage(img.awt, x, y, width, height, null);
    }
}
