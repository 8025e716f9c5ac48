/*
 * A widget that plots an array of float samples as a polyline or as columns.
 */
package com.zalnoren.mbs.services.media.gplot;

public interface GraphPlot {

    void setPlotStyle(int pst);

    int getPlotStyle();

    void setTracePlot(boolean trace);

    boolean isTracePlot();

    void setPlotRareRate(int rate);

    int getPlotRareRate();

    void setVertSpace(int v);

    int getVertSpace();

    void setHorzSpace(int h);

    int getHorzSpace();

    void setYmax(float m);

    float getYmax();

    void setBarWidth(int width);

    int getBarWidth();

    void setPlotValues(float[] values);
}
