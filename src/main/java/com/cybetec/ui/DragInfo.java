/*
 * Holds the side and distance of a dialog drag, and turns them into a clamped offset range, a
 * visibility decision and a settle animation.
 */
package com.cybetec.ui;

import android.util.Pair;

public class DragInfo {
  public static final int LEFT = 0;
  public static final int TOP = 1;
  public static final int RIGHT = 2;
  public static final int BOTTOM = 3;

  public int side;
  public int distance;
  public float velocityY;
  public float velocityX;

  public boolean horizontal() {
    return side == LEFT || side == RIGHT;
  }

  public boolean vertical() {
    return !horizontal();
  }

  /**
   * Left and top drags range over [0, distance], right and bottom over [-distance, 0]; with
   * distance 300 and side RIGHT, checkValue(-450) gives -300.
   */
  public int getMinValue() {
    return (side == LEFT || side == TOP) ? 0 : (-distance);
  }

  public int getMaxValue() {
    return getMinValue() + distance;
  }

  public int checkValue(int value) {
    return ((value < getMinValue()) ? getMinValue() : ((value > getMaxValue()) ? getMaxValue() : value));
  }

  public boolean checkVisibilityOnFinish(int position, int center) {
    if (side == LEFT || side == TOP) {
      if (position > center) {
        return false;
      }
      return !(position >= center && position >= distance / 2);
    } else {
      if (position < center) {
        return false;
      }
      return !(position <= center && position <= -distance / 2);
    }
  }

  /**
   * Returns the resting offset and a duration scaled by the remaining travel, capped at travel
   * divided by velocity. For LEFT with distance 400, offset 100, hidden, speed 400 and velocityX
   * 2: the target is 400, the travel 300, the duration 300, capped to 150.
   */
  public Pair<Integer, Integer> onDragEnd(int current, boolean visible, int maxAnimSpeed) {
    int realDistance;
    int finalPos;
    if (side == LEFT || side == TOP) {
      if (!visible) {
        finalPos = distance;
        realDistance = finalPos - current;
      } else {
        finalPos = 0;
        realDistance = current - finalPos;
      }
    } else {
      if (!visible) {
        finalPos = -distance;
        realDistance = current - finalPos;
      } else {
        finalPos = 0;
        realDistance = finalPos - current;
      }
    }

    int res = (distance != 0) ? (realDistance * maxAnimSpeed / distance) : 0;

    float velocity = horizontal() ? velocityX : velocityY;
    if (velocity > 0) {
      res = Math.min(res, (int) (realDistance / velocity));
    }
    return new Pair<>(finalPos, res);
  }

  /**
   * BOTTOM and any unknown side map to TOP.
   */
  public static int oppositeSide(int side) {
    switch (side) {
      case LEFT:
        return RIGHT;
      case TOP:
        return BOTTOM;
      case RIGHT:
        return LEFT;
    }
    return TOP;
  }
}
