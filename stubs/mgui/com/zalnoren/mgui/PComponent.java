/*
 * Stand-in for the component base class of the maker's GUI toolkit mGUI (com.zalnoren.mgui), which
 * is not served. The component is shown on a screen, a java.awt image that the host hands in;
 * repaint paints the component onto it at once through paintComponent.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public class PComponent {

    private Color background;
    private BufferedImage screen;

    /**
     * Shows the component on screen, sized to it, and paints it.
     */
    public void setScreen(BufferedImage screen) {
        this.screen = screen;
        repaint();
    }

    public void setBackground(Color c) {
        background = c;
    }

    public Color getBackground() {
        return background;
    }

    public Dimension getSize() {
        return (screen != null) ? new Dimension(screen.getWidth(), screen.getHeight()) : new Dimension();
    }

    public int getWidth() {
        return getSize().width;
    }

    public int getHeight() {
        return getSize().height;
    }

    public void repaint() {
        if (screen != null) {
            java.awt.Graphics g = screen.createGraphics();
            try {
                paintComponent(new Graphics(g));
            } finally {
                g.dispose();
            }
        }
    }

    public void paintComponent(Graphics g) {
    }
}
