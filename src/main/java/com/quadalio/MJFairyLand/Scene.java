/*
 * Level that shows a ListBox through a TextPainter and runs its own frame loop through four
 * phases: entering, running, leaving and ended. nextLevel starts entering. Each pass then waits a
 * frame, calls step to advance the tick and phase, and lets the Controller react to the last key.
 * Transition durations decide when entering becomes running and when leaving becomes ended. The
 * loop stops once the phase reaches ended, for example after the Controller calls requestExit.
 */
package com.quadalio.MJFairyLand;

import java.util.Vector;

import ui.Graphics;
import ui.Level;

public final class Scene extends Level {
  protected int roll = 0;
  protected int otherRoll = 0;
  protected boolean started = false;
  protected Transition timing = null;
  protected ListBox list = null;
  protected TextPainter painter = null;
  protected Controller controller = null;
  protected int phase = 3; // 0 entering, 1 leaving, 2 running, 3 ended
  protected int tick = 0;
  protected int originX = 0;
  protected int originY = 0;
  protected int extentX = 0;
  protected int extentY = 0;
  protected Vector children = new Vector();

  protected Scene() {
  }

  public static final Scene create(Transition timer1,
      ListBox paged, TextPainter painter1, Controller controller1,
      int i, int j, int k, int l) {
    Scene scene = new Scene();
    scene.setTimer(timer1);
    scene.setList(paged);
    scene.setPainter(painter1);
    scene.setController(controller1);
    scene.setOrigin(i, j);
    scene.setExtent(k, l);
    return scene;
  }

  public final ListBox getList() {
    return list;
  }

  public final void handleKey(int i) {
    if (controller != null && list != null)
      controller.handleSelect(i, list.getSelf(), this);
  }

  public final void setOrigin(int i, int j) {
    originX = i;
    originY = j;
  }

  public final void setController(Controller controller1) {
    controller = controller1;
  }

  public final void setList(ListBox paged) {
    list = paged;
  }

  public final void setTimer(Transition timer) {
    timing = timer;
  }

  public final void setPainter(TextPainter painter1) {
    painter = painter1;
  }

  /**
   * Only the running phase draws; entering and leaving draw nothing here.
   */
  public final void paint(Graphics g) {
    if (phase == 0) {
      if (timing != null)
        ;
    } else if (phase == 1) {
      if (timing != null)
        ;
    } else if (phase == 2 && painter != null && list != null)
      painter.drawTextBlock(g, list.getSelf(), tick, originX, originY,
          extentX, extentY);
  }

  public final void setExtent(int i, int j) {
    extentX = i;
    extentY = j;
  }

  public final boolean isRunning() {
    return phase == 2;
  }

  /**
   * Ignored while running; otherwise restarts the tick and moves the list back to its top.
   */
  public final void beginEnter() {
    if (!isRunning()) {
      phase = 0;
      tick = 0;
      if (list != null)
        list.reset();
    }
  }

  public final void beginExit() {
    // Once the scene has ended, a further exit request has no effect.
    if (phase != 3) {
      phase = 1;
      tick = 0;
    }
  }

  public final void requestExit() {
    beginExit();
  }

  public final Level nextLevel() throws Exception {
    if (controller != null)
      roll = controller.rollValue(this);
    else
      roll = getSoftKey(" ", " ");
    // otherRoll is 4 when roll is 82 and 82 for any other roll, e.g. a roll of -1 gives 82.
    otherRoll = roll == 82 ? 4 : 82;
    beginEnter();
    for (; phase != 3; clearTarget()) {
      // The first pass skips the frame wait, so the first step happens at once.
      if (started)
        runFrame(100L);
      step();
      if (controller != null && list != null)
        controller.handleAction(list.getSelf(), this, Level.lastKey,
            Level.keyCode, roll, otherRoll);
      started = true;
    }

    return null;
  }

  /**
   * With an in duration of 5, steps at ticks 0 to 4 stay entering and the step at tick 5 switches
   * to running. Without a Transition, the switch happens on the first step. Leaving ends the same
   * way, using the out duration.
   */
  public final void step() {
    if (phase != 3) {
      if (phase == 0) {
        if (timing == null || tick >= timing.getInDuration()) {
          phase = 2;
          for (int i = 0; i < children.size(); i++)
            children.elementAt(i);

        }
      } else if (phase == 1 && (timing == null || tick >= timing.getOutDuration())) {
        phase = 3;
        for (int j = 0; j < children.size(); j++)
          children.elementAt(j);

      }
      tick++;
      if (list != null)
        list.update();
    }
  }
}
