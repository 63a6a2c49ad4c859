/*
 * Immutable record of one line matched to another, plus the x and y offsets between them. toString
 * shows only the two lines.
 */
package com.oracle.javafx.authoring.stage.guides;

public final class LineMatch {
    public final LineFormula source;
    public final LineFormula target;
    public final double deltaX;
    public final double deltaY;
    
    public LineMatch(LineFormula source, LineFormula target, double deltaX, double deltaY){
        this.source = source;
        this.target = target;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }
    
    @Override
    public String toString() {
        return "Match(source=" + source + ", target=" + target;
    }
}
