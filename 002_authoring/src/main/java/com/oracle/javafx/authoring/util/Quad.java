/*
 * Immutable value of four ordered points, compared point by point, so the same corners listed in
 * another order make an unequal quad; the hash is computed on first use and kept.
 */
package com.oracle.javafx.authoring.util;

import javafx.geometry.Point2D;

public class Quad
{
    private final Point2D p0;
    private final Point2D p1;
    private final Point2D p2;
    private final Point2D p3;

    private int hashCode;

    /**
     * Non-null points are checked only when assertions are on; otherwise a null surfaces later as
     * a NullPointerException from equals or hashCode.
     */
    public Quad(Point2D p0, Point2D p1, Point2D p2, Point2D p3)
    {
        assert p0 != null;
        assert p1 != null;
        assert p2 != null;
        assert p3 != null;
        this.p0 = p0;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        hashCode = 0;
    }

    public Point2D getP0()
    {
        return p0;
    }

    public Point2D getP1()
    {
        return p1;
    }

    public Point2D getP2()
    {
        return p2;
    }

    public Point2D getP3()
    {
        return p3;
    }

    @Override
    public boolean equals(Object other)
    {
        boolean result;
        if (this == other)
        {
            result = true;
        }
        else if (other instanceof Quad)
        {
            Quad otherQuad = (Quad)other;
            result =
                p0.equals(otherQuad.getP0()) &&
                p1.equals(otherQuad.getP1()) &&
                p2.equals(otherQuad.getP2()) &&
                p3.equals(otherQuad.getP3());
        }
        else
        {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Zero marks the hash as not yet computed, so a quad whose real hash is 0 recomputes it on
        // each call, with the same result.
        if (hashCode == 0)
        {
            // Starting from 0 gives h0*31^3 + h1*31^2 + h2*31 + h3, wrapping on int overflow.
            int code = 0;
            code = code * 31 + p0.hashCode();
            code = code * 31 + p1.hashCode();
            code = code * 31 + p2.hashCode();
            code = code * 31 + p3.hashCode();

            hashCode = code;
        }
        return hashCode;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("p0=");
        result.append(p0);
        result.append(",p1=");
        result.append(p1);
        result.append(",p2=");
        result.append(p2);
        result.append(",p3=");
        result.append(p3);
        return result.toString();
    }
}
