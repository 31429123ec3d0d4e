/*
 * Plays a two-sided battle animation between the two units in BattleCanvas.selectedUnits. The
 * constructor records pre-battle hp and experience, paints both info panes and builds one
 * projectile record per shot. startBattle then sets phase 2, and each onTick advances a shared
 * progress counter that drawPart reads. drawPart runs phases in order: 2 (divider grows), 3 (panes
 * slide in), 5 (projectiles fly and hit), optionally 7 (shake and flash for units with status 3),
 * 8 (hold) and 9, where onTick returns false. All state is static and is shared by every instance,
 * and paneImages and selectedUnits must be set before construction.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleScreen extends UiComponent
{
  /**
   * Index 0 holds the current phase and index 1 the ticks since that phase began; setPhase resets
   * the count to zero.
   */
  private static final int[]     phaseState   = new int[2];
  public static final Image[]  paneImages      = new Image[2];
  /**
   * Top-left drawing position of each side's unit sprite, filled by initPositions and read by
   * calcX, calcY and every unit and effect draw.
   */
  private static final int[][]   anchors  = new int[2][2];
  private static final int[][]   unitSizes = new int[2][2];
  /**
   * One int[17] record per projectile, built by buildSprite; slot 16 is its state: 0 flying, 1
   * showing the hit effect, 2 finished.
   */
  private static int[][]         spriteData;
  /**
   * Per side, hp and experience as they were before the fight, rebuilt by adding back hp lost and
   * removing experience gained; drawPanel uses the hp entry to work out damage.
   */
  private static final int[][]   statsBefore = new int[2][2];
  
  public BattleScreen(final Listener target, final Unit unit1, final Unit unit2, final Weapon[] shots1, final Weapon[] shots2, final int hpLost2, final int hpLost1, final int experienceGained1, final int experienceGained2) {
    super(5, target, 43);
    order = new int[1];
    // Must run before buildSprite, since calcX and calcY read anchors and unitSizes.
    initPositions();
    // Example: a unit now at 12 hp that lost 8 and gained 1 experience to reach 4 is recorded as
    // 20 hp and 3 experience.
    statsBefore[0][0] = unit1.getHp() + hpLost1;
    statsBefore[0][1] = unit1.experience - experienceGained1;
    statsBefore[1][0] = unit2.getHp() + hpLost2;
    statsBefore[1][1] = unit2.experience - experienceGained2;
    // The panes first show pre-battle values with zero damage; drawPanel repaints them with the
    // outcome once every projectile has landed.
    drawPortrait(0, unit1.getHp() + hpLost1);
    drawPortrait(1, unit2.getHp() + hpLost2);
    final Vector<int[]> bullets = new Vector<int[]>();
    if (shots1 != null) {
      for (int wepIdx = 0; wepIdx < shots1.length; wepIdx++) {
        final Weapon wep = shots1[wepIdx];
        // getSpriteCount returns 1, so each weapon yields one record; any further slot would start
        // 30 ticks later than the one before.
        for (int slot = 0; slot < getSpriteCount(); slot++) {
          bullets.addElement(buildSprite(slot, 0, wep, 1));
        }
      }
    }
    if (shots2 != null) {
      for (int wepIdx = 0; wepIdx < shots2.length; wepIdx++) {
        final Weapon wep = shots2[wepIdx];
        for (int slot = 0; slot < getSpriteCount(); slot++) {
          bullets.addElement(buildSprite(slot, 1, wep, 0));
        }
      }
    }
    // Copied into a plain array so drawPart can walk the records by index every frame.
    spriteData = new int[bullets.size()][];
    bullets.copyInto(spriteData);
  }
  
  /**
   * Fills a projectile record running from a random point on the attacker to a random point on the
   * defender. Layout: 0 weapon kind, 1 flight frame counter starting negative as a delay, 2 and 3
   * start x and y, 4 and 5 spans, 6 and 7 target x and y, 8 horizontal speed, 10 bullet sprite
   * index, 11 sprite transform, 12 hit effect index plus one, 13 effect frame counter, 14 last
   * effect frame, 15 set to -1 only in the default case, 16 state.
   */
  private static final int[] buildSprite(final int slotIndex, final int attackerSide, final Weapon shot, final int defenderSide) {
    final int[] data = new int[17];
    data[0] = shot.kind;
    final int atkPt = pickSpawnPoint(BattleCanvas.selectedUnits[attackerSide]);
    final int atkPtX = calcX(attackerSide, atkPt % 240);
    final int atkPtY = calcY(attackerSide, atkPt / 240);
    final int defPt = pickSpawnPoint(BattleCanvas.selectedUnits[defenderSide]);
    final int defPtX = calcX(defenderSide, defPt % 240);
    final int defPtY = calcY(defenderSide, defPt / 240);
    // Transform 2 is Sprite.TRANS_MIRROR, so projectiles from side 1 are drawn flipped.
    data[11] = attackerSide == 0 ? 0 : 2;
    data[2] = atkPtX;
    data[3] = atkPtY;
    data[6] = defPtX;
    data[7] = defPtY;
    // Horizontal span plus 20 and vertical span; e.g. start x 60 and target x 200 give 160.
    data[4] = Math.max(atkPtX, defPtX) - Math.min(atkPtX, defPtX) + 20;
    data[5] = Math.max(atkPtY, defPtY) - Math.min(atkPtY, defPtY);
    data[8] = 5;
    data[10] = shot.kind - 1;
    // Kinds 2 and 5 use impact sprite 0 for effect frames 0 to 5, kind 8 uses impact sprite 3 for
    // frames 0 to 10 and starts 15 ticks later, and all other kinds use impact sprite 2 for frames
    // 0 to 8.
    switch (shot.kind) {
      case 2:
      case 5:
        data[12] = 1;
        data[14] = 5;
        break;
      case 8:
        data[1] = - 15;
        data[12] = 4;
        data[14] = 10;
        break;
      default:
        data[12] = 3;
        data[14] = 8;
        data[13] = 0;
        data[15] = canUseSpecial() ? 0 : -1;
        break;
    }
    // Side 1 fires leftward, so its speed becomes -5 pixels per frame.
    data[8] *= ((attackerSide == 0) ? 1 : -1);
    // Slot 0 starts its counter at -5, or -20 for kind 8, so advanceSprite draws nothing for the
    // first 5 or 20 frames.
    data[1] -= 5 + slotIndex * 30;
    return data;
  }
  
  private static final boolean canUseSpecial() {
    return false;
  }
  
  /**
   * Picks one random x,y pair from the unit's flat positions array and packs it as x + y*240,
   * which callers split again with %240 and /240; e.g. (30, 50) becomes 12030. This needs at least
   * one pair and x in 0..239.
   */
  private static int pickSpawnPoint(final Unit unit) {
    final int[] checkpoints = unit.positions;
    // randomRange excludes its upper bound, so idx is a valid pair index from 0 to length/2 - 1.
    final int idx = GameCore.randomRange(0, checkpoints.length / 2);
    return checkpoints[idx * 2] + checkpoints[idx * 2 + 1] * 240;
  }
  
  private static int getSpriteCount() {
    return 1;
  }
  
  /**
   * Places side 0's sprite so its right edge sits at x 90 and side 1's left edge at x 180, both
   * with their bottoms at y 304; sizes come from sprite mode 2.
   */
  private static final void initPositions() {
    loadUnitSize(0);
    loadUnitSize(1);
    anchors[0][0] = 90 - unitSizes[0][0];
    anchors[0][1] = 304 - unitSizes[0][1];
    anchors[1][0] = 120 + 60;
    anchors[1][1] = 304 - unitSizes[1][1];
  }
  
  private static final void loadUnitSize(final int side) {
    final Sprite sprite = BattleCanvas.selectedUnits[side].getSprite(2);
    unitSizes[side][0] = sprite.getWidth();
    unitSizes[side][1] = sprite.getHeight();
  }
  
  /**
   * Temporarily points the shared UiComponent.graphics at the pane image so drawPanelContents
   * paints off-screen, then restores it so later screen drawing goes to the right target.
   */
  private static void drawPortrait(final int side, final int hp) {
    final Graphics prev = UiComponent.graphics;
    UiComponent.graphics = paneImages[side].getGraphics();
    drawPanelContents(side, hp, 0, statsBefore[side][1]);
    UiComponent.graphics = prev;
  }
  
  /**
   * Repaints a pane with the after-battle state over a fresh background fill: current hp, damage
   * as pre-battle hp minus current hp, and current experience.
   */
  private static final void drawPanel(final int side) {
    final Graphics prev = UiComponent.graphics;
    UiComponent.graphics = paneImages[side].getGraphics();
    UiComponent.graphics.setColor(1644825);
    UiComponent.graphics.fillRect(0, 0, 120, 79);
    final Unit unit = BattleCanvas.selectedUnits[side];
    drawPanelContents(side, unit.hp, statsBefore[side][0] - unit.hp, unit.experience);
    UiComponent.graphics = prev;
  }
  
  /**
   * Returns false once phase 9 is reached, which the GameCore loop answers by stopping the timer
   * and dispatching event 101.
   */
  public final boolean onTick(final int tick) {
    phaseState[1]++;
    invalidate();
    if (phaseState[0] != 9) {
      return true;
    }
    return false;
  }
  
  // counts back and forth between 0 and range - 1, one step per progress unit
  private static final int computeWave(final int progress, final int range) {
    // With range 5, progress 0 to 9 gives 0,1,2,3,4,3,2,1,0,1; the loop runs progress+1 steps
    // starting from -1, so the first step lands on 0.
    int position = -1;
    int remaining = progress;
    for (int dir = 1; remaining >= 0; remaining--) {
      position += dir;
      if (position == range - 1) {
        position = range - 1;
        dir = -1;
        continue;
      }
      if (position == 0) { dir = 1; continue; }
    }
    return position;
  }
  
  /**
   * Draws the current phase from the progress that onTick increments; the result is always false.
   */
  public final boolean drawPart(final int tx, final int ty, final int tick) {
    final int progress = phaseState[1];
    boolean done = false;
    switch (phaseState[0]) {
      case 2:
        if (progress == 0) {
          UiComponent.drawFrame(1, 1644825, 0, 0, 240, 320);
        }
        // Grows 32 pixels per tick and reaches the full 320 at progress 10, which moves on to
        // phase 3.
        final int lineLen = 320 * progress / 10;
        UiComponent.graphics.setColor(4371522);
        UiComponent.graphics.drawLine(120, 1, 120, 1 + lineLen);
        if (lineLen >= 320) setPhase(3);
        break;
        
      case 3:
        // Panes move 12 pixels per tick toward their resting x of 0 and 120; at progress 11
        // halfWidth is 132, past 120, so phase 5 begins.
        final int halfWidth = 120 * progress / 10;
        drawPortraits(Math.min(0, -120 + halfWidth), 0, Math.max(0, 120 - halfWidth), 0);
        if (halfWidth > 120) setPhase(5);
        break;
        
      case 5:
        drawPortraits(0, 0, 0, 0);
        drawHeroes(0, 0, 0, 0);
        done = true;
        // done stays true only when every record has reached state 2.
        for (int idx = 0; idx < spriteData.length; idx++) {
          final int[] s = spriteData[idx];
          switch (s[16]) {
            case 0:
              // A record that lands this frame still clears done, so its hit effect starts on the
              // next frame.
              if (advanceSprite(s)) s[16] = 1;
              done = false;
              break;
            case 1:
              if (playHitEffect(s)) s[16] = 2;
              else done = false;
              break;
          }
        }
        drawDivider();
        if (done) {
          // Units with status 3 get the shaking phase 7 before the hold phase 8; the panes switch
          // to after-battle values at this point.
          final boolean delay = BattleCanvas.selectedUnits[0].hasStatus(3) || BattleCanvas.selectedUnits[1].hasStatus(3);
          setPhase(delay ? 7 : 8);
          drawPanel(0);
          drawPanel(1);
        }
        break;
        
      case 7:
        if (progress == 1) {
          drawPortraits(0, 0, 0, 0);
        }
        if (animateIntro(progress)) setPhase(8);
        break;
        
      default:
        // Phase 8 holds the final picture for 30 ticks, redrawing units with status 2 in sprite
        // mode 2, then sets phase 9 so onTick stops the timer.
        if (phaseState[0] == 8) {
          drawPortraits(0, 0, 0, 0);
          if (BattleCanvas.selectedUnits[0].hasStatus(2)) {
            drawUnit(0, 2);
          }
          if (BattleCanvas.selectedUnits[1].hasStatus(2)) {
            drawUnit(1, 2);
          }
          drawDivider();
          if (progress == 30) setPhase(9);
          break;
        }
        break;
    }
    return false;
  }
  
  private static void drawHeroes(final int rx, final int ry, final int ax, final int ay) {
    drawSprite(BattleCanvas.selectedUnits[0].getSprite(2), anchors[0][0] + rx, anchors[0][1] + ry, 0, 0);
    drawSprite(BattleCanvas.selectedUnits[1].getSprite(2), anchors[1][0] + ax, anchors[1][1] + ay, 0, 2);
  }
  
  /**
   * Converts a point relative to a unit sprite to screen x; side 1 is mirrored, so anchor 180,
   * width 60 and relX 10 give 230 rather than 190.
   */
  private static int calcX(final int side, final int relX) {
    if (side == 0) return anchors[side][0] + relX;
    return anchors[side][0] + unitSizes[side][0] - relX;
  }
  
  private static int calcY(final int side, final int relY) {
    return anchors[side][1] + relY;
  }
  
  private static final void drawDivider() {
    UiComponent.graphics.setColor(4371522);
    UiComponent.graphics.drawLine(120, 1, 120, 320);
  }
  
  private static void setPhase(final int phase) {
    phaseState[0] = phase;
    phaseState[1] = 0;
  }
  
  private static final void drawPortraits(final int lx, final int ly, final int rx, final int ry) {
    UiComponent.drawImageOnScreen(paneImages[0], 0 + lx, 0 + ly, 20);
    UiComponent.drawImageOnScreen(paneImages[1], 120 + rx, 0 + ry, 20);
  }
  
  private static void drawUnit(final int side, final int mode) {
    final Sprite sprite = BattleCanvas.selectedUnits[side].getSprite(mode);
    sprite.setTransform(side == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
    sprite.setPosition(anchors[side][0], anchors[side][1]);
    sprite.paint(UiComponent.graphics);
  }
  
  /**
   * Shakes and flashes every unit with status 3 while progress is below 13, then returns true;
   * with no such unit it returns true at once, so phase 7 ends immediately.
   */
  private static final boolean animateIntro(final int progress) {
    final boolean flashA = BattleCanvas.selectedUnits[0].hasStatus(3);
    final boolean flashB = BattleCanvas.selectedUnits[1].hasStatus(3);
    if (flashA || flashB) {
      if (progress < 13) {
        // Alternates between 0 and 1 each tick; side 1's portrait moves the opposite way in x.
        final int shake = progress % 2;
        final int sAx = flashA ? shake : 0;
        final int sAy = -sAx;
        final int sBx = flashB ? shake : 0;
        final int sBy = -sBx;
        UiComponent.graphics.setClip(0, 80, 240, 320);
        drawPortraits(sAx, sAy, -sBx, sBy);
        // Flashing units switch to sprite mode 3 for the first four ticks of every eight.
        drawUnit(0, flashA && progress % 8 < 4 ? 3 : 2);
        drawUnit(1, flashB && progress % 8 < 4 ? 3 : 2);
        if (progress % 7 == 0 && GameCore.getFlag(5)) {
          ((GameView)GameCore.getCore()).vibrate(200);
        }
        for (int side = 0; side <= 1; side++) {
          if (BattleCanvas.selectedUnits[side].hasStatus(3)) {
            final int ux = anchors[side][0];
            final int uy = anchors[side][1];
            drawSprite(BattleCanvas.impactSprites[2], ux, uy - 10, computeWave(progress, 5), 0);
            // Progress 5 to 9 adds a lower impact sprite; 10 to 12 falls through so both that one
            // and impact sprite 0 to the right are drawn.
            switch (progress / 5) {
              case 2:
                drawSprite(BattleCanvas.impactSprites[0], ux + 20, uy + 10, computeWave(progress, 5), 0);
              case 1:
                drawSprite(BattleCanvas.impactSprites[2], ux, uy + 10, computeWave(progress, 5), 0);
                break;
            }
            drawSprite(BattleCanvas.impactSprites[2], ux, uy, progress % 5, 2);
          }
        }
        drawDivider();
      } else {
        return true;
      }
      return false;
    }
    return true;
  }
  
  private static final void drawSprite(final Sprite sprite, final int px, final int py, final int frame, final int transform) {
    sprite.setTransform(transform);
    sprite.setPosition(px, py);
    sprite.setFrame(frame);
    sprite.paint(UiComponent.graphics);
  }
  
  /**
   * Moves a flying projectile and returns true once it reaches its target x. Position is start x
   * plus frame times speed; a negative frame means it is still waiting. Types outside 0..6 finish
   * at once.
   */
  private static final boolean advanceSprite(final int[] sprite) {
    final int frame = sprite[1]++;
    final int type = sprite[10];
    if (type < 0 || type >= 7) {
      return true;
    }
    if (frame < 0) return false;
    boolean left;
    final int startX = sprite[2];
    final int endX = sprite[6];
    int px = startX + frame * sprite[8];
    boolean done;
    final int startIdx;
    final int endIdx;
    
    // A rightward shot passing x 140 jumps back 20 pixels, takes the target's y and is clipped to
    // the right half; a leftward one passing x 100 jumps forward 20 and is clipped to the left
    // half. Example: start 60, speed 5, frame 17 gives 145, drawn at 125 in the right half.
    if (endX > startX) {
      final int scrollMin;
      if (px > 240 / 2 + 20) {
        left = true;
        px -= 20;
        scrollMin = 120;
      } else {
        left = false;
        scrollMin = 0;
      }
      done = px >= endX;startIdx = scrollMin;endIdx = 240 / 2;
    } else {
      final int scrollMin;
      if (px < 240 / 2 - 20) {
        left = true;
        px += 20;
        scrollMin = 0;
      } else {
        left = false;
        scrollMin = 120;
      }
      done = px <= endX;
      startIdx = scrollMin;
      endIdx = 240 / 2;
    }
    // Clamps an overshoot so the projectile ends exactly on the target.
    if (done) px = endX;
    // The clip covers one 120-pixel-wide half from y 80; the full clip is restored after drawing.
    UiComponent.graphics.setClip(startIdx, 80, endIdx, 240);
    final int py = sprite[left ? 7 : 3];
    drawSprite(BattleCanvas.bulletSprites[type], px, py - 10, computeWave(phaseState[1], 5), sprite[11]);
    UiComponent.graphics.setClip(0, 0, 240, 320);
    return done;
  }
  
  /**
   * Plays the hit effect at the target point, drawing frames 0 through the last frame in slot 14
   * inclusive and returning true after the last one; a missing effect index finishes at once.
   */
  private static final boolean playHitEffect(final int[] sprite) {
    final int frame = sprite[13]++;
    final int effectType = sprite[12] - 1;
    if (frame < 0) {
      return false;
    }
    if (effectType < 0 || frame > sprite[14]) return true;
    drawSprite(BattleCanvas.impactSprites[effectType], sprite[6], sprite[7], computeWave(frame, 5), 0);
    if (frame >= sprite[14]) return true;
    return false;
  }
  
  /**
   * Paints a unit's info pane through the shared UiComponent.graphics: borders, label, experience
   * icons and an hp bar whose filled length covers hp plus the damage part.
   */
  private static final void drawPanelContents(final int side, final int hp, final int damage, final int experience) {
    final int insetX = side == 0 ? 3 : 2;
    UiComponent.graphics.setColor(4371522);
    UiComponent.drawBorder(UiComponent.graphics, 1, 1644825, 0, 0, 120, 79);
    Graphics gl;
    if (side == 0) {
      gl = UiComponent.graphics;
      UiComponent.drawBorder(gl, 3, 4371522, 1, 1, 120 - 1, 79 - 2);
    } else {
      gl = UiComponent.graphics;
      UiComponent.drawBorder(gl, 3, 4371522, 0, 1, 120 - 2, 79 - 2);
    }
    final Unit unit = BattleCanvas.selectedUnits[side];
    BattleCanvas.getInstance().setGraphicsColor(UiComponent.graphics, 16777215);
    BattleCanvas.getInstance().drawString(UiComponent.graphics, unit.label, insetX, 3, 20);
    // Up to five icons fill the first row; the rest go in a second row 6 pixels lower and 5 to the
    // right, so 7 experience shows 5 then 2.
    if (experience > 5) {
      for (int j = 0; j < 5; j++) {
        UiComponent.drawImageAt(UiComponent.graphics, ImageLoader.loadImage("/icons/erfahrung.png"), 0 + j * 8, 32, 20);
      }
      for (int j = 0; j < experience - 5; j++) {
        UiComponent.drawImageAt(UiComponent.graphics, ImageLoader.loadImage("/icons/erfahrung.png"), 0 + 5 + j * 8, 32 + 6, 20);
      }
    } else {
      for (int j = 0; j < experience; j++) {
        UiComponent.drawImageAt(UiComponent.graphics, ImageLoader.loadImage("/icons/erfahrung.png"), 0 + j * 8, 32, 20);
      }
    }
    // The bar's last colour changes once hp falls to 25 percent of maxHp or below.
    final int[] gradient = { 6118749, 6118749, hp > 25 * unit.maxHp / 100 ? 4371522 : 16711680 };
    final int hpPct = hp * 100 / unit.maxHp;
    int damagePct = damage * 100 / unit.maxHp;
    // Example: maxHp 40, hp 10 and damage 8 give hpPct 25, damagePct 20 and a bar filled to 45.
    final int hpBeforePct = Math.min(100, damagePct + Math.max(0, hpPct));
    // Damage below one percent, such as 1 of 200, still shows as 1 so any hit stays visible; this
    // runs after hpBeforePct is fixed.
    if (damagePct == 0 && damage > 0) damagePct = 1;
    UiComponent.graphics.setClip(0, 0, 120, 320);
    BattleCanvas.drawBar(UiComponent.graphics, 0 + insetX, 63 + 6, 120 - 7, 6, hpBeforePct, damagePct, gradient);
  }
  
  /**
   * Called after construction: plays sound 8, makes this the current panel without redrawing,
   * enters phase 2 and starts the timed animation.
   */
  public final void startBattle() {
    AudioManager.play(8, 0, 1, false);
    GameCore.switchPanel(this, null, false);
    setPhase(2);
    UiComponent.startAnimation(10, 1);
  }
}
