package com.melsato.analysis.plot;

import java.awt.Color;

/**
 * A group of histogram bars (a "clump"), each with an x position, a height and a colour.
 */
public interface HistoDatable {
    /**
     * Every method taking which expects an index from 0 to getNumBars() - 1.
     */
    int getNumBars();

    float getBarX(int which);

    float getBarHeight(int which);

    /**
     * @return the bar colour, or null for the plot's default colour
     */
    Color getBarColor(int which);

    float getMinX();

    float getMaxX();

    float getMaxHeight();

    /**
     * @return the sum of all bar heights (the height of the stacked bars)
     */
    float getSumHeight();
}
