/*
 * Draws an array of float samples on an AWT Canvas as a polyline or as columns, over a background
 * image or the background color, with grid-colored axes. Setters store the margins, style, colors,
 * scale and bar width, and setPlotValues passes in new data. setPlotValues skips updates according
 * to plotRareRate and then asks for a repaint. On each repaint, update works out all geometry from
 * the current size, mapping each sample's index to x and its value to y relative to ymax.
 */
package com.zalnoren.mbs.services.media.gplot;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;

public class AWTGraphPlot extends Canvas implements GraphPlot {

    private Color plotColor = Color.blue;
    private Color gridColor = Color.black;
    private Image bgImage = null;
    private boolean plotAxis = true;
    private boolean tracePlot = true;
    /**
     * The sample value that reaches the edge of the plot area. update divides yHeight by it to get
     * yScale.
     */
    private float ymax = 0.0f;
    /**
     * Both scales are recomputed in update on every paint and are not used anywhere else.
     */
    private float xScale;
    private float yScale;
    private float[] plotValues;
    private int plotStyle = 1;
    private int vertSpace = 5;
    private int horzSpace = 2;
    /**
     * Always equals the length of plotValues, or 0 for null data; while it is 0, update draws only
     * the background and axes.
     */
    private int nPoints = 0;
    private int barWidth = 1;
    /**
     * Counts the setPlotValues calls skipped since the last one that was drawn.
     */
    private int rareCounter = 0;
    private int plotRareRate = 1;

    public AWTGraphPlot() {
        super();
        setBackground(SystemColor.control);

    }

    /**
     * Sets the plot style. Style 1 draws the x axis in the middle, style 2
     * draws it at the bottom; other values are ignored.
     *
     * @param pst PlotStyle
     */
    public void setPlotStyle(int pst) {
        if (pst == 1 || pst == 2) {
            plotStyle = pst;
        }
    }

    /**
     * Gets the plot style.
     *
     * @return the plot style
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
        // The rate is not checked, so any value of 1 or less lets every update through.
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
     *
     * @return vertical space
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
     * @param m - maximal value
     */
    public void setYmax(float m) {
        ymax = m;
    }

    /**
     * Gets the absolute maximal value of the drawn data.
     *
     * @return ymax
     */
    public float getYmax() {
        return ymax;
    }

    /**
     * Sets the width of the drawn lines/columns in pixels.
     *
     * @param width bar width
     */
    public void setBarWidth(int width) {
        if (width > 0) {
            barWidth = width;
        }
    }

    /**
     * Gets the width of the drawn columns in pixels.
     *
     * @return bar width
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
            // Example with rate 8: calls one to seven raise the counter to 7 and return; the
            // eighth raises it to 8, resets it and draws, so one update in eight reaches the
            // screen.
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
        // The array is kept by reference, so changes the caller makes to it later appear on the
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
     *
     * @return plotColor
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
     *
     * @return gridColor
     */
    public Color getGridColor() {
        return gridColor;
    }

    /**
     * Routes the standard AWT color setter to the plot color. A null color is ignored, and the
     * component's own foreground is left unchanged because super is not called.
     */
    public void setForeground(Color c) {
        setPlotColor(c);
    }

    /**
     * Sets the background image of the drawn plot.
     *
     * @param img background image
     */
    public void setBackroundImage(Image img) {
        bgImage = img;
    }

    public void paint(Graphics g) {
        // Both AWT paint paths go through update, which paints every pixel itself instead of
        // relying on the default clear-then-paint.
        update(g);
    }

    public void update(Graphics g) {
        // Example for a 200x100 component with the default margins: top 5, bottom 95, left 2,
        // right 198, width 196, fullHeight 90, centre 50 and yHeight 45.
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
            // The component is its own ImageObserver, so an image that is still loading triggers
            // further repaints. The image is drawn at its natural size, starting at the origin.
            g.drawImage(bgImage, 0, 0, this);
        } else {
            g.setColor(getBackground());
            g.fillRect(0, 0, getSize().width, getSize().height);
        }

        // Style 2 moves the axis to the bottom and gives the whole height to positive values; in
        // the example, xAxisPos becomes 95 and yHeight becomes 90.
        if (plotStyle == 2) {
            xAxisPos = bottom;
            yHeight = fullHeight;
        }

        if (plotAxis) {
            g.setColor(gridColor);
            g.drawLine(left - 1, top, left - 1, bottom);
            // The x axis sits one pixel below xAxisPos, directly under the last row of each
            // column, and the y axis sits one pixel left of the plot area.
            g.drawLine(left - 1, xAxisPos + 1, right, xAxisPos + 1);
        }

        if (nPoints != 0) {
            g.setColor(plotColor);
            // The spacing between points is the width share per point, less one bar so the last
            // column still fits; with width 196, 49 points and barWidth 1, that is 195/49 = 3.98.
            xScale = (width - barWidth) / (float) nPoints;
            // With yHeight 45 and ymax 10, yScale is 4.5, so a sample of 10 lands on the top row
            // (50 - 45 = 5) and negative samples fall below the axis.
            yScale = yHeight / ymax;

            int[] xCoords = new int[nPoints];
            int[] yCoords = new int[nPoints];

            for (int i = 0; i < nPoints; i++) {
                // The extra pixel keeps the first point to the right of the y axis; with a spacing
                // of 3.98, x runs 3, 7, 11 and so on.
                xCoords[i] = left + Math.round(i * xScale) + 1;
                yCoords[i] = xAxisPos - Math.round(plotValues[i] * yScale);
            }
            // In style 1 the polyline is drawn whatever tracePlot says. Columns appear only in
            // style 2 with tracePlot false.
            if (tracePlot || plotStyle == 1) {
                for (int i = 0; i < nPoints - 1; i++) {
                    g.drawLine(xCoords[i], yCoords[i], xCoords[i + 1], yCoords[i + 1]);
                }
            } else {
                for (int i = 0; i < nPoints; i++) {
                    // Each column is barWidth wide and runs from the sample's y down to xAxisPos
                    // inclusive. In style 2 with yScale 9, a sample of 10 gives y 5 and height 91,
                    // which covers rows 5 to 95.
                    g.fillRect(xCoords[i], yCoords[i], barWidth, xAxisPos - yCoords[i] + 1);
                }
            }
        }
    }
}
