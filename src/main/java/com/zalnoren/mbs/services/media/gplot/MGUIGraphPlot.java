/*
 * Draws the same float-sample graph as the AWT widget, but as an mGUI PComponent using the mGUI
 * graphics, color and image types. Setters store the margins, style, colors, scale and bar width.
 * setPlotValues thins out incoming arrays by plotRareRate and then asks for a repaint.
 * paintComponent hands off to update2, which derives every coordinate from the current size on
 * each call. Unlike the AWT version, only tracePlot chooses between polyline and columns.
 */
package com.zalnoren.mbs.services.media.gplot;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

/*
* This class is an implementation of the GraphPlot interface for mGUI.
 */

public class MGUIGraphPlot extends PComponent
        implements GraphPlot {

    private Color plotColor = Color.blue;
    private Color gridColor = Color.black;
    private Image bgImage = null;
    private boolean plotAxis = true;
    private boolean tracePlot = true;
    /**
     * update2 divides the half or full plot height by this value, so it sets which sample reaches
     * the top edge.
     */
    private float ymax = 0.0f;
    private float xScale;
    private float yScale;
    private float[] plotValues;
    private int plotStyle = 1;
    private int vertSpace = 5;
    private int horzSpace = 2;
    /**
     * Kept equal to plotValues.length, or 0 for null data, which suppresses all drawing of points.
     */
    private int nPoints = 0;
    private int barWidth = 1;
    /**
     * Number of setPlotValues calls skipped since the last one that was drawn.
     */
    private int rareCounter = 0;
    private int plotRareRate = 1;

    public MGUIGraphPlot() {
        super();
        setBackground(LookAndFeel.getLFColor("Defaults", "Background"));

    }

    /**
     * Sets the plot style. Style 1 draws the x axis in the middle, style 2
     * draws it at the bottom; other values are ignored.
     *
     * @param pst
     */
    public void setPlotStyle(int pst) {
        if (pst == 1 || pst == 2) {
            plotStyle = pst;
        }
    }

    /**
     * Gets the plot style.
     */
    public int getPlotStyle() {
        return plotStyle;
    }

    /**
     * Specifies whether the plot will connect all points xi in a polyline or
     * columns are drawn for each xi.
     *
     * @param trace true -> polyline, false -> columns
     */
    public void setTracePlot(boolean trace) {
        tracePlot = trace;
    }

    /**
     * Gets whether the plot is drawn using polyline or colunms.
     *
     * @return tracePlot true -> polyline, false -> columns
     */
    public boolean isTracePlot() {
        return tracePlot;
    }

    /**
     * Sets the rate of plotting the values. For example, setting plotRareRate
     * to 8 means that every 8th update of the plot values will be shown.
     *
     * @param rate
     */
    public void setPlotRareRate(int rate) {
        // The rate is not validated; 1 or less shows every update.
        plotRareRate = rate;
    }

    /**
     * Gets the rate of plotting the values.
     *
     * @return plotRareRate
     */
    public int getPlotRareRate() {
        return plotRareRate;
    }

    /**
     * Sets the vertical space between the widget's bounds and the plot limits.
     *
     * @param v - vertical space in pixels
     */
    public void setVertSpace(int v) {
        if (v > 0) {
            vertSpace = v;
        }
    }

    /**
     * Gets the vertical space in pixels between the widget's bounds and the
     * plot limits.
     */
    public int getVertSpace() {
        return vertSpace;
    }

    /**
     * Sets the horizontal space between the widget's bounds and the plot
     * limits.
     *
     * @param h - horizontal space in pixels
     */
    public void setHorzSpace(int h) {
        if (h > 0) {
            horzSpace = h;
        }
    }

    /**
     * Gets the horizontal space in pixels between the widget's bounds and the
     * plot limits.
     *
     * @return horizontal space
     */
    public int getHorzSpace() {
        return horzSpace;
    }

    /**
     * Sets the absolute maximal value of the drawn data. Usually it is the
     * maximal positive value.
     *
     * @param m
     */
    public void setYmax(float m) {
        ymax = m;
    }

    /**
     * Gets the absolute maximal value of the drawn data.
     */
    public float getYmax() {
        return ymax;
    }

    /**
     * Sets the width of the drawn lines/columns in pixels.
     *
     * @param width
     */
    public void setBarWidth(int width) {
        if (width > 0) {
            barWidth = width;
        }
    }

    /**
     * Gets the width of the drawn columns in pixels.
     */
    public int getBarWidth() {
        return barWidth;
    }

    /**
     * Sends the data to be ploted to the widget.
     *
     * @param values New data samples
     */
    public void setPlotValues(float[] values) {
        if (plotRareRate > 1) {
            rareCounter++;
            // With rate 3, the first two calls only raise the counter; the third resets it and
            // draws, and the cycle then repeats.
            if (rareCounter <= plotRareRate - 1) {
                return;
            } else {
                rareCounter = 0;
            }
        }
        if (values != null) {
            nPoints = values.length;
        } else {
            nPoints = 0;
        }
        // The array is held by reference, not copied, so the caller's later edits appear on the
        // next repaint.
        plotValues = values;
        repaint();
    }

    /**
     * Sets the plot color.
     *
     * @param c
     */
    public void setPlotColor(Color c) {
        if (c != null) {
            plotColor = c;
        }
    }

    /**
     * Gets the plot color.
     */
    public Color getPlotColor() {
        return plotColor;
    }

    /**
     * Sets the grid color.
     *
     * @param c
     */
    public void setGridColor(Color c) {
        if (c != null) {
            gridColor = c;
        }
    }

    /**
     * Gets the grid color.
     */
    public Color getGridColor() {
        return gridColor;
    }

    /**
     * Sets the background image of the drawn plot.
     *
     * @param img
     */
    public void setBackroundImage(Image img) {
        bgImage = img;
    }

    public void paintComponent(Graphics g) {
        // All drawing goes through update2, which fills the background itself before drawing axes
        // and data.
        update2(g);
    }

    public void update2(Graphics g) {
        // Example for a 120x60 component with the default margins: top 5, bottom 55, left 2, right
        // 118, width 116, fullHeight 50, centre 30 and yHeight 25.
        int top = vertSpace;
        int bottom = this.getSize().height - vertSpace;
        int left = horzSpace;
        int right = this.getSize().width - horzSpace;
        int width = right - left;
        int fullHeight = bottom - top;
        int centre = (top + bottom) / 2;
        int xAxisPos = centre;
        int yHeight = fullHeight / 2;

        if (bgImage != null) {
            // The image is drawn from the origin, and the component's current width and height are
            // passed along with it.
            g.drawImage(bgImage, 0, 0, getWidth(), getHeight());
        } else {
            g.setColor(getBackground());
            g.fillRect(0, 0, getSize().width, getSize().height);
        }

        // Style 2 puts the axis at the bottom (55 in the example) and raises yHeight to the full
        // 50.
        if (plotStyle == 2) {
            xAxisPos = bottom;
            yHeight = fullHeight;
        }

        if (plotAxis) {
            g.setColor(gridColor);
            g.drawLine(left - 1, top, left - 1, bottom);
            // The x axis is drawn one pixel below xAxisPos, so the columns end just above it; the
            // y axis is one pixel left of left.
            g.drawLine(left - 1, xAxisPos + 1, right, xAxisPos + 1);
        }

        if (nPoints != 0) {
            g.setColor(plotColor);
            // The spacing is the width less one bar over nPoints, so the last column still fits:
            // 116 over 29 points with barWidth 2 gives 114/29 = 3.93 pixels.
            xScale = (width - barWidth) / (float) nPoints;
            // For example, yHeight 25 and ymax 5 give yScale 5, so a sample of 5 maps to y = 30 -
            // 25 = 5, the top row.
            yScale = yHeight / ymax;

            int[] xCoords = new int[nPoints];
            int[] yCoords = new int[nPoints];

            for (int i = 0; i < nPoints; i++) {
                // The first point sits one pixel inside left; with a spacing of 3.93, the points
                // are at 3, 7, 11 and so on.
                xCoords[i] = left + Math.round(i * xScale) + 1;
                yCoords[i] = xAxisPos - Math.round(plotValues[i] * yScale);
            }
            // Only tracePlot decides the mode here, in both styles.
            if (tracePlot) {
                for (int i = 0; i < nPoints - 1; i++) {
                    g.drawLine(xCoords[i], yCoords[i], xCoords[i + 1], yCoords[i + 1]);
                }
            } else {
                for (int i = 0; i < nPoints; i++) {
                    // Each column is barWidth wide and runs between the sample's y and the axis
                    // row inclusive, below the axis for a negative sample in style 1.
                    g.fillRect(xCoords[i], Math.min(yCoords[i], xAxisPos), barWidth,
                               Math.abs(xAxisPos - yCoords[i]) + 1);
                }
            }
        }
    }
}
