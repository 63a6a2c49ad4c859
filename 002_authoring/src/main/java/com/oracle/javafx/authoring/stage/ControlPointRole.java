package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.KeepUnused;

/** Editor control points used to mark up endpoints and edit operations for elements and other pieces. */
public enum ControlPointRole {
  // Resize points around the bounds

  TOP_LEFT, TOP_MIDDLE, TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT, BOTTOM_MIDDLE, BOTTOM_LEFT, MIDDLE_LEFT,

  // Pivot point; its ordinal also counts the rotatable resize points above
  @KeepUnused PIVOT,

  // Cubic curve points

  START, CONTROL2, CONTROL3, END,

  // Path points - a handle is placed on each point in the path

  PATH_NODE,

  // Divider

  DIVIDER,

  // Parent ring
  PARENT_RING,

  // Cell gap controls
  CELL_VGAP, CELL_HGAP, CELL_XGAP,

  // Row/column trays
  WEST_ROW_TRAY, EAST_ROW_TRAY, NORTH_COLUMN_TRAY, SOUTH_COLUMN_TRAY,

  /**
   * OTHER and UNDEFINED are not resize, pivot or curve roles, so every is* check returns false for
   * them.
   */
  OTHER, UNDEFINED;

  public boolean isMidPoint() {
    return this == TOP_MIDDLE || this == MIDDLE_LEFT || this == MIDDLE_RIGHT || this == BOTTOM_MIDDLE;
  }

  public boolean isCorner() {
    return this == TOP_LEFT || this == TOP_RIGHT || this == BOTTOM_LEFT || this == BOTTOM_RIGHT;
  }

  public boolean isTop() {
    return this == TOP_LEFT || this == TOP_MIDDLE || this == TOP_RIGHT;
  }

  public boolean isBottom() {
    return this == BOTTOM_LEFT || this == BOTTOM_MIDDLE || this == BOTTOM_RIGHT;
  }

  public boolean isLeft() {
    return this == TOP_LEFT || this == MIDDLE_LEFT || this == BOTTOM_LEFT;
  }

  public boolean isRight() {
    return this == TOP_RIGHT || this == MIDDLE_RIGHT || this == BOTTOM_RIGHT;
  }

  public boolean isResizePoint() { return isMidPoint() || isCorner(); }

  /** Rotate this resize point by the given number of degrees, and return the new role
   * appropriate for the new rotated control point geometry.
   */
  public ControlPointRole rotate(double angle) {
    // Normalize to positive degree value
    while (angle < 0) {
      angle += 360.0;
    }
    ControlPointRole role = this;

    // Adding 22 before dividing by 45 rounds to the nearest 45-degree step, for example 30 degrees
    // gives 52/45 = 1 step and 20 degrees gives 0 steps.
    final int ordinalDelta = (int) ((angle + 22) / 45);
    // The resize points before PIVOT form the ring of 8 rotations
    final int index = (role.ordinal() + ordinalDelta) % PIVOT.ordinal();
    // With eight resize points, TOP_LEFT rotated by 90 degrees moves two steps to TOP_RIGHT, and
    // BOTTOM_LEFT rotated by 90 degrees wraps around to TOP_LEFT; only resize points should be
    // rotated, since a later role would index past the ring.
    role = ControlPointRole.values()[index];
    return role;
  }

  public boolean isCurveControl() { return this == START || this == CONTROL2 || this == CONTROL3 || this == END;  }
}
