/*
 * Supplies the tick counts a Scene waits before it finishes entering and leaving.
 */
package com.quadalio.MJFairyLand;

public abstract interface Transition {
  public abstract int getOutDuration();

  public abstract int getInDuration();
}
