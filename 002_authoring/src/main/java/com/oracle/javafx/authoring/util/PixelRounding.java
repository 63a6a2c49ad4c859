/*
 * Each constant rounds a coordinate to a fixed step with Math.round, which sends halves upward:
 * INTEGER to 1, HALF_INTEGER to 0.5, DISPLAY to 0.1, ANCHOR to 0.01, PROPORTION to 0.001, while
 * NONE returns the input unchanged.
 */
package com.oracle.javafx.authoring.util;

import com.oracle.javafx.authoring.KeepUnused;

public enum PixelRounding
{
    INTEGER
    {
        @Override
        public double round(double coord)
        {
            return Math.round(coord);
        }
    },

    @KeepUnused
    HALF_INTEGER
    {
        @Override
        public double round(double coord)
        {
            return Math.round(coord*2)/2.0;
        }
    },

    DISPLAY
    {
        @Override
        public double round(double coord)
        {
            return Math.round(coord*10)/10.0;
        }
    },

    PROPORTION
    {
        @Override
        public double round(double coord)
        {
            return Math.round(coord*1000)/1000.0;
        }
    },

    ANCHOR
    {
        @Override
        public double round(double coord)
        {
            return Math.round(coord*100)/100.0;
        }
    },

    INTEGER_PLUS_HALF
    {
        @Override
        public double round(double coord)
        {
            // Rounds to the nearest integer first, then adds half, so 3.2 gives 3.5 and 3.7 gives
            // 4.5.
            return Math.round(coord) + 0.5;
        }
    },

    NONE
    {
        @Override
        public double round(double coord)
        {
            return coord;
        }
    };

    public abstract double round(double coord);
}
