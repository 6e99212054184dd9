/*
 * Holds the state and per-tick logic of a small tile-grid action game on a Nokia full-screen
 * canvas. actors[0] is the player and actors[1..6] are enemies; each enemy i owns shots[i-1] and
 * buffers[i-1]. Enemy movement goes in three steps: an update method picks a per-call step into
 * the shared scratch fields cursor (horizontal) and frame (vertical), canMoveActor validates that
 * step against the grid, and then the step is added to x and y. Positions are pixels, and >>4
 * turns them into 16-pixel cells. The walkable grid spans columns 0 to 6 and rows 1 to 6. Drawing
 * offsets everything by originX and originY.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable

{
  byte screen = 0;
  int[] keyFlags = new int[4];
  /**
   * Vertical HUD shift used by drawHud: it is subtracted from the y of elements near the bottom,
   * added to those at the top, and is the y of the two bonus sprites.
   */
  int count;
  Font font = Font.getFont(0, 0, 8);
  int selection;
  int[] levelData = new int[24];
  /**
   * Scratch values: index 3 holds the second HUD bar's width and index 2 holds the extra speed of
   * type 11 bouncers.
   */
  int[] barWidths = new int[5];
  int[] records = new int[12];
  int[] timers = new int[3];
  // HUD 元素的坐标，按 (x, y) 成对排列
  private final byte[] barPositions = {12, 116, 12, 122, 93, 113, 22, 1, 105, 1, 93, 120, 100, 115};
  int step = 0;
  /**
   * Horizontal step scratch shared by every movement method; canMoveActor reads it, so it must be
   * set before that call.
   */
  int cursor;
  /**
   * Vertical step scratch, read by canMoveActor; drawPlayer also uses it as the player's upward
   * draw lift (0 or 6), so its value does not outlive a single call.
   */
  int frame;
  /**
   * Trail points for enemy i are kept at buffers[i-1]; copyPositionToTrail fills them and
   * checkPathHit reads them.
   */
  Trail[] buffers = new Trail[5];
  int idleTicks;
  int[] offsets = {0, 0};
  Image[] images;
  int delay;
  byte[][] mapData = null;
  int tick = 0;
  String message;
  int textIndex;
  String title;
  int lastMode;
  int[] positions = new int[2];
  int[] scroll = {0, 0};
  PlayerShot[] playerShots = new PlayerShot[2];
  Image background;
  Image offscreen;
  Sprite[] tileSprites;
  Sprite[] bulletSprites;
  Sprite[] markerSprites;
  Sprite[] itemSprites;
  Sprite[] animSprites;
  Sprite[] effectSprites;
  Sprite[] hudSprites;
  Sprite[] bossSprites;
  Sprite[] bonusSprites;
  int subState;
  int originX;
  int originY;
  /**
   * actions[0] is a countdown handled at the end of drawPlayer; actions[1] picks the player's
   * pose, where 2 and 3 choose special sprites and also change collision handling in animateActor.
   */
  int[] actions = new int[3];
  /**
   * Slot 0 is the player; slots 1 to 6 are enemies whose shot and trail live at index-1.
   */
  Actor[] actors = new Actor[7];
  Shot[] shots = new Shot[6];
  int[] unlocked = new int[8];
  /**
   * Index 1 and index 12 are the maxima of the two HUD bars, index 4 is the second bar's current
   * value, indices 0, 5, 6 and 7 are shown as numbers, and index 11 is a mode counter stepped down
   * by drawPlayer.
   */
  int[] playerStats = new int[13];
  Graphics graphics;
  /**
   * Added to sprite indices to pick an animation frame; walkers move toward the player only while
   * it is above zero.
   */
  private int animPhase;
  /**
   * Chasers move only while this is zero.
   */
  private int bulletY;

  /**
   * bufferIndex is the 1-based actor index, so its trail is buffers[bufferIndex-1]. A hit needs
   * the point within 10 pixels of the player on both axes and the player in state 0. The damage is
   * 80 and is clamped at zero, so health 50 becomes 0 rather than -30. State 3 blocks further hits
   * until animateActor steps it back through 4 and 5 to 0.
   */
  final void checkPathHit(int point, int bufferIndex)       //绘制轨迹点并检查是否碰到英雄
  {
    markerSprites[3].drawNormal(graphics, this.originX + buffers[bufferIndex - 1].xs[point], this.originY + buffers[bufferIndex - 1].ys[point]);
     if (this.isWithin(buffers[bufferIndex - 1].xs[point], this.actors[0].x, 10))
         if (this.isWithin(buffers[bufferIndex - 1].ys[point], this.actors[0].y, 10))
      if (this.actors[0].state == 0) {
        this.actors[0].state = 3;
        this.actors[0].health -= 80;
        if (this.actors[0].health < 0) {
          this.actors[0].health = 0;
        }
        vibrate();
      }
  }
  /**
   * idleTicks counts calls. Past 200, each call rolls chance(30), but the counter is reset only
   * when actions[0] is also 0; otherwise it keeps climbing and every later call rolls again.
   */
  final void updateIdle()       //更新空闲状态
  {
    if (++this.idleTicks > 200 && this.chance(30))
      if (this.actions[0] == 0) {
          this.idleTicks = 0;
          this.playerStats[11] = 0;
          this.delay = 8;
      }
  }

  final void drawHud() {
    // timers[0] from 0 to 8 moves sprite 7 right from 44 and sprite 19 left from 61 by 2 pixels
    // per tick (tick 4 puts them at 52 and 53). From 9 to 17 the two sprites swap and repeat
    // through %9. From 18 on, neither is drawn.
    switch (this.timers[0] / 9) {
      case 0:
        this.bonusSprites[7].drawNormal(this.graphics, this.originX + 44 + this.timers[0] * 2, this.originY + this.count);
        this.bonusSprites[19].drawNormal(this.graphics, this.originX + 61 - this.timers[0] * 2, this.originY + this.count);
        break;
      case 1:
        this.bonusSprites[19].drawNormal(this.graphics, this.originX + 44 + this.timers[0] % 9 * 2, this.originY + this.count);
        this.bonusSprites[7].drawNormal(this.graphics, this.originX + 61 - this.timers[0] % 9 * 2, this.originY + this.count);
        break;
    }
    this.graphics.setColor(16711680);
    // Width is 2 * (health*10/max) with integer division, so full health gives 20 pixels in
    // 2-pixel segments. For example, health 150 of 300 gives 5 segments, 10 pixels.
    this.graphics.fillRect(this.originX + this.barPositions[0] + 1, this.originY + this.barPositions[1] - this.count - 1, 2 * (this.actors[0].health * 10 / this.playerStats[1]), 2);
    // When health is positive but rounds down to zero segments, one 2-pixel segment is still drawn
    // so a living player never shows an empty bar.
    if (this.actors[0].health > 0) {
      this.graphics.fillRect(this.originX + this.barPositions[0] + 1, this.originY + this.barPositions[1] - this.count - 1, 2, 2);
    }
    if (this.playerStats[4] > 0) {
      // The second bar uses the same 10-segment scale, but here a positive value is clamped up to
      // at least one segment.
      this.barWidths[3] = this.playerStats[4] * 10 / this.playerStats[12];
      if (this.barWidths[3] == 0) {
        this.barWidths[3] = 1;
      }
      this.graphics.setColor(41215);
      this.graphics.fillRect(this.originX + this.barPositions[2] + 1, this.originY + this.barPositions[3] - this.count - 1, 2 * this.barWidths[3], 2);
    }
    // Each number is right-aligned at one (x, y) pair of barPositions. Pairs whose y is near the
    // top add count, and the others subtract it.
    drawNumber(this.barPositions[4], this.barPositions[5] - this.count, this.playerStats[0]);
    drawNumber(this.barPositions[6], this.barPositions[7] + this.count, this.playerStats[6]);
    drawNumber(this.barPositions[8], this.barPositions[9] + this.count, this.playerStats[7]);
    drawNumber(this.barPositions[10], this.barPositions[11] - this.count, this.playerStats[5]);
    // unlocked[3] picks a HUD icon at hudSprites[12 + value]; zero shows nothing.
    if (this.unlocked[3] > 0) {
      drawSprite(this.hudSprites[12 + this.unlocked[3]], this.originX + this.barPositions[12], this.originY + this.barPositions[13] - this.count);
    }
  }

  /**
   * Draws right-aligned digit sprites from bossSprites: units at x, then each higher digit 5
   * pixels further left, up to four digits. For example, 347 draws 7 at x, 4 at x-5 and 3 at x-10.
   * Values of 10000 or more show only their low four digits.
   */
  final void drawNumber(int x, int y, int value) {
    this.bossSprites[value % 10].drawNormal(this.graphics, this.originX + x, this.originY + y);
    if (value > 9) {
      this.bossSprites[value / 10 % 10].drawNormal(this.graphics, this.originX + x - 5, this.originY + y);
      if (value > 99) {
        this.bossSprites[value / 100 % 10].drawNormal(this.graphics, this.originX + x - 10, this.originY + y);
        if (value > 999)
          this.bossSprites[value / 1000 % 10].drawNormal(this.graphics, this.originX + x - 15, this.originY + y);
      }
    }
  }

  /**
   * Draws itemSprites[spriteIndex] at actors[0]'s position, lifted by frame, and passes dir
   * through as the flip argument.
   */
  final void drawEnemy(int spriteIndex, int dir) {
    this.itemSprites[spriteIndex].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y, dir);
  }

  final void drawPlayer()       //绘制英雄
   {
     // A cell value above 98 under the player lifts every player sprite drawn below by 6 pixels,
     // through frame.
     if (getCell(this.actors[0].y / 16, this.actors[0].x / 16) > 98)
       this.frame = 6;
     else
       this.frame = 0;
     
     // break drawing leaves the whole direction switch but still reaches the actions[0] countdown
     // at the end. Directions other than 0 to 3 draw nothing.
     drawing:
     switch (this.actors[0].direction) {
       case 0:
       case 1:
         switch (this.actions[1]) {
           case 2:
             drawEnemy(7, this.actors[0].direction);
             switch (this.unlocked[0]) {
               case 3:
                 // (direction*2-1)*6 moves the overlay 6 pixels toward the facing side: -6 for
                 // direction 0 and +6 for direction 1. This case then falls to the centered sprite
                 // 12 as well, while case 4 skips it.
                 this.itemSprites[12].drawFlipped(this.graphics, this.originX + this.actors[0].x + ((this.actors[0].direction * 2 - 1) * 6), this.originY - this.frame + this.actors[0].y, this.actors[0].direction);
                 break;
               case 4:
                 this.itemSprites[15].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y, this.actors[0].direction);
                 break drawing;
             }
             this.itemSprites[12].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y, this.actors[0].direction);
             break;
           case 3:
             drawEnemy(6, this.actors[0].direction);
             break;
           default:
             this.itemSprites[this.step].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y, this.actors[0].direction);
             this.bulletSprites[0].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y, this.actors[0].direction);
         }
         break;
       case 2:
       case 3:
         switch (this.actions[1]) {
           case 2:
             // 5+2*direction gives sprite 9 facing up (2) and 11 facing down (3).
             drawEnemy(5 + 2 * this.actors[0].direction, 0);
             switch (this.unlocked[0]) {
               case 3:
                 // (direction*2-5)*6 gives -6 for direction 2 and +6 for direction 3, pushing
                 // sprite 13 or 14 vertically toward the facing side. It then also draws the
                 // rotated sprite below.
                 this.itemSprites[11 + this.actors[0].direction].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y + (this.actors[0].direction * 2 - 5) * 6, 1);
                 break;
               case 4:
                 // 14+direction is 16 only for direction 2, which rotates by 90. Direction 3
                 // rotates by 270. Both leave the direction switch.
                 switch (14 + this.actors[0].direction) {
                   case 16:
                     this.itemSprites[14 + this.actors[0].direction].drawTransformed(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y, 90);
                     break drawing;
                   case 15:
                   default:
                     this.itemSprites[14 + this.actors[0].direction].drawTransformed(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y, 270);
                     break drawing;
                 }
             }
             // 11+direction is 13 for direction 2, rotated by 90; direction 3 uses sprite 14
             // rotated by 270.
             switch (11 + this.actors[0].direction) {
               case 13:
                 this.itemSprites[11 + this.actors[0].direction].drawTransformed(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y, 90);
                 break;
               case 12:
               default:
                 this.itemSprites[11 + this.actors[0].direction].drawTransformed(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y, 270);
             }
             break;
           case 3:
             // 4+2*direction picks sprite 8 facing up and 10 facing down.
             drawEnemy(4 + 2 * this.actors[0].direction, 0);
             break;
           default:
             // direction + step*2 gives sprites 2/3 on step 0 and 4/5 on step 1, with
             // bulletSprites[direction-1] (1 or 2) laid on top.
             this.itemSprites[this.actors[0].direction + this.step * 2].drawNormal(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y);
             this.bulletSprites[this.actors[0].direction - 1].drawNormal(this.graphics, this.originX + this.actors[0].x, this.originY - this.frame + this.actors[0].y);
         }
     }
     // Counts actions[0] down only while positive. On the call that reaches zero, mode 1 or 6
     // drops by one with delay 8, and mode 3 becomes 2 with delay 2.
     if (this.actions[0] > 0)
       if (--this.actions[0] == 0)
         switch (this.playerStats[11]) {
           case 1:
           case 6:
             this.playerStats[11] -= 1;
             this.delay = 8;
             return;
           case 3:
             this.playerStats[11] = 2;
             this.delay = 2;
             break;
         }
   }

  final void animateActor(int index)       //角色动画
   {
    
       // States 3 and 4 are hit recovery: each call adds one, and reaching 5 resets to 0.
       // Execution then falls through to draw like states 1 and 2. State 0 and other values draw
       // nothing and skip collisions.
       switch (this.actors[index].state) {
           case 3:
           case 4:
               if (++this.actors[index].state == 5) {
                   this.actors[index].state = 0;
               }
           case 1:
           case 2:
               switch (this.actors[index].type) {
                   case 1:
                   case 2:
                   case 3:
                       
                       setAnimFrame(animPhase);
                       drawSprite(this.animSprites[this.animPhase], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       break;
                   case 4:
                   case 5:
                   case 6:
                       // (type-1)*2 + animPhase gives base frames 6, 8 and 10 for types 4, 5 and
                       // 6.
                       setAnimFrame((this.actors[index].type - 1) * 2 + animPhase);
                       drawSprite(this.animSprites[(this.actors[index].type - 1) * 2 + this.animPhase], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       break;
                   case 7:
                       // Type 7 is drawn only when isNear(index, 25) returns 0 or 1.
                       switch (isNear(index, 25)) {
                           case 0:
                           case 1:
                               setAnimFrame(12);
                               drawSprite(this.animSprites[12], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                               break;
                       }
                       break;
                   case 8:
                   case 9:
                       setAnimFrame(13);
                       drawSprite(this.animSprites[13], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       break;
                   case 10:
                   case 11:
                   case 12:
                   case 14:
                       // type+5 maps types 10, 11, 12 and 14 to frames 15, 16, 17 and 19; type 13
                       // reuses frame 17.
                       setAnimFrame(this.actors[index].type + 5);
                       drawSprite(this.animSprites[this.actors[index].type + 5], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       break;
                   case 13:
                       setAnimFrame(17);
                       drawSprite(this.animSprites[17], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       break;
                   case 15:
                       // updateShooter starts timer at 3, and each call here counts it down. On
                       // the step from 1 the actor jumps to the centre of shot cell (cell*16+8)
                       // and then falls into the decrement, so the move happens as the timer
                       // reaches 0.
                       switch (this.actors[index].timer) {
                           case 1:
                               this.actors[index].x = ((this.shots[index - 1].x << 4) + 8);
                               this.actors[index].y = ((this.shots[index - 1].y << 4) + 8);
                           case 2:
                           case 3:
                               this.actors[index].timer -= 1;
                       }
                       setAnimFrame(20);
                       drawSprite(this.animSprites[20], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       // Each call lowers the shot's life. With life 5, four calls can hit for 150
                       // while the player is within isNear(index, 24) and in state 0, and the
                       // fifth call deactivates the shot.
                       if (this.shots[index - 1].active > 0)
                           if (--this.shots[index - 1].life > 0) {
                               if ((isNear(index, 24) > 0) && (this.actors[0].state == 0)) {
                                   this.actors[0].state = 3;
                                   this.actors[0].health -= 150;
                                   if (this.actors[0].health < 0) {
                                       this.actors[0].health = 0;
                                   }
                                   vibrate();
                               }
                           } else {
                               this.shots[index - 1].active = 0;
                           }
                       break;
                   case 16:
                       // Direction -1 means the actor is waiting, so it shows the still frame 21
                       // instead of animating.
                       switch (this.actors[index].direction) {
                           case -1:
                               setAnimFrame(21);
                               drawSprite(this.animSprites[21], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                               break;
                           default:
                               setAnimFrame(21 + this.animPhase);
                               drawSprite(this.animSprites[21 + this.animPhase], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       }
                       break;
                   case 20:
                   case 21:
                   case 23:
                       if (this.subState == 200) {
                           drawCurrentFrame(this.lastMode);
                       } else {
                           drawCurrentFrame(0);
                       }
                       break;
                   case 22:
                       drawSpark(index);
                       break;
               }
               // Collisions are checked only when subState is 200. In pose 2 against an actor in
               // state 1, checkHeroCollision alone runs and the other checks are skipped.
               if (this.subState == 200) {
                   if ((this.actions[1] == 2) && (this.actors[index].state == 1)) {
                       checkHeroCollision(index);
                       return;
                   }
                   // Any set bit in either player shot's active flag triggers the enemy hit test.
                   if((this.playerShots[0].active | this.playerShots[1].active) > 0)
                       checkEnemyHit(index);
                   checkHeroAttacked(index);
               }
       }
   }

  final void updateActor(int index)       //更新对象
   {
    // Dispatches by actor type. Types without a case, such as 17 to 19, do not move.
    switch (this.actors[index].type) {
      case 1:
      case 2:
      case 3:
      case 5:
      case 14:
        updateWalker(index);
        return;
      case 4:
        updateDiagonal(index);
        return;
      case 6:
        // Within isNear range 35, type 6 steps 4 pixels along directionTowardPlayer; otherwise it
        // steps 2 pixels along a random direction code.
        if (isNear(index, 35) > 0)
          moveActor(index, 4, directionTowardPlayer(index));
        else
          moveActor(index, 2, randomRange(0, 8));
        return;
      case 7:
        updateRunner(index);
        return;
      case 8:
      case 9:
        updateChaser(index);
        return;
      case 10:
      case 11:
        updateBouncer(index);
        return;
      case 12:
      case 13:
        updateFlyer(index);
        return;
      case 15:
        updateShooter(index);
        return;
      case 16:
        chooseDirection(index);
        return;
      case 20:
        updateSequence();
        return;
      case 21:
        updateBoss();
        return;
      case 22:
        updateEnemy(index);
        return;
      case 23:
        updateBouncing();
    }
  }

  final void chooseDirection(int index)       //选择方向，设置角色方向为0-3
   {
    // Direction -1 waits until the player shares its column (picking up 2 or down 3) or its row
    // (picking left 0 or right 1); the column test wins when both match. Otherwise it stays -1.
    if (this.actors[index].direction == -1) {
      if (this.actors[index].x >> 4 == this.actors[0].x >> 4) {
        if (this.actors[index].y > this.actors[0].y)
          this.actors[index].direction = 2;
        else {
          this.actors[index].direction = 3;
        }
        return;
      }if (this.actors[index].y >> 4 == this.actors[0].y >> 4) {
        if (this.actors[index].x > this.actors[0].x) {
          this.actors[index].direction = 0;
        } else
          this.actors[index].direction = 1;
      }
    }
    else {
      // Both steps are reset before one axis is set to 8 pixels. A blocked move returns the actor
      // to waiting.
      this.frame = (this.cursor = 0);
      switch (this.actors[index].direction) {
        case 0:
          this.cursor = -8;
          break;
        case 1:
          this.cursor = 8;
          break;
        case 2:
          this.frame = -8;
          break;
        case 3:
          this.frame = 8;
      }
      if (canMoveActor(index) > 0) {
        this.actors[index].x += this.cursor;
        this.actors[index].y += this.frame;
      } else
        this.actors[index].direction = -1;
    }
  }

  final void updateShooter(int index) {
    // Nothing happens while a relocation timer is running.
    if (this.actors[index].timer == 0) {
      if ((this.shots[index - 1].active == 0) && (chance(30))) {
        this.shots[index - 1].active = 1;
        this.shots[index - 1].kind = 4;
        this.shots[index - 1].life = 5;
      } else if (chance(20)) {
        this.shots[index - 1].x = randomRange(1, 6);
        this.shots[index - 1].y = randomRange(1, 7);
        if (getCell(this.shots[index - 1].y, this.shots[index - 1].x) == 0)
          this.actors[index].timer = 3;
      }
    }
  }

  final void updateWalker(int index) {
    this.frame = (this.cursor = 0);
    // Type 1 never fires. Types 2 and 3 roll chance(15 - type*3), which is 9 and 6, and only in
    // state 1. Type 14 starts a trail with chance(25).
    if ((this.shots[index - 1].active == 0) && (this.actors[index].type != 1)) {
      switch (this.actors[index].type) {
        case 2:
        case 3:
          if ((this.actors[index].state == 1) && (chance(15 - this.actors[index].type * 3))) {
            spawnProjectile(index);
          }
          break;
        case 14:
          if ((this.actors[index].state == 1) && (chance(25)))
          {
              copyPositionToTrail(index);
          }
          break;
      }
    }
    // The walker re-aims at the player every call, but moves 2 pixels only while animPhase is
    // above zero.
    if (this.animPhase > 0) {
      this.actors[index].direction = directionTowardPlayer(index);
      moveActor(index, 2, this.actors[index].direction);
    }
  }

  /**
   * Marks the enemy's shot as kind 3 at the actor's pixel position. All four trail points are set
   * to that same spot, so the trail starts collapsed on the actor.
   */
  final void copyPositionToTrail(int index) {
    this.shots[index - 1].active = 1;
    this.shots[index - 1].x = this.actors[index].x;
    this.shots[index - 1].y = this.actors[index].y;
    this.shots[index - 1].kind = 3;
    for (int part = 0; part < 4; part++) {
      this.buffers[index - 1].xs[part] = this.actors[index].x;
      this.buffers[index - 1].ys[part] = this.actors[index].y;
    }
  }

  final void updateBouncer(int index) {
    this.frame = (this.cursor = 0);
    // Type 11 moves 5 pixels per call and other bouncers move 3.
    if (this.actors[index].type == 11)
      this.barWidths[2] = 2;
    else {
      this.barWidths[2] = 0;
    }
    switch (this.actors[index].direction) {
      case 0:
        this.cursor = (-3 - this.barWidths[2]);
        break;
      case 1:
        this.cursor = (3 + this.barWidths[2]);
        break;
      case 2:
        this.frame = (-3 - this.barWidths[2]);
        break;
      case 3:
        this.frame = (3 + this.barWidths[2]);
    }
    // When the step is free, turnAtWall may change direction instead, and then the actor does not
    // move this call. When blocked, it turns: 0 to 3, 1 to 2, 2 to 0, 3 to 1.
    if (canMoveActor(index) > 0) {
      if (turnAtWall(index) > 0) {
        this.actors[index].x += this.cursor;
        this.actors[index].y += this.frame;
      }
    } else
      switch (this.actors[index].direction) {
        case 0:
          this.actors[index].direction = 3;
          return;
        case 1:
          this.actors[index].direction = 2;
          return;
        case 2:
          this.actors[index].direction = 0;
          return;
        case 3:
          this.actors[index].direction = 1;
      }
  }

  /**
   * Returns 0 after changing direction and 1 when no turn applies. Each case looks for an empty
   * cell on one side with a value-1 cell diagonally beside it and turns toward that side.
   * Direction 0 also needs row above 1, and direction 1 needs row below 6.
   */
  final int turnAtWall(int index) {
    switch (this.actors[index].direction) {
      case 0:
        if (this.actors[index].y >> 4 > 1)
          if (getCell((this.actors[index].y >> 4) - 1, this.actors[index].x >> 4) == 0)
            if (getCell((this.actors[index].y >> 4) - 1, (this.actors[index].x >> 4) + 1) == 1) {
              this.actors[index].direction = 2;
              return 0;
            }
        break;
      case 1:
        if (this.actors[index].y >> 4 < 6)
          if (getCell((this.actors[index].y >> 4) + 1, this.actors[index].x >> 4) == 0)
            if (getCell((this.actors[index].y >> 4) + 1, (this.actors[index].x >> 4) - 1) == 1) {
              this.actors[index].direction = 3;
              return 0;
            }
        break;
      case 2:
        if (getCell(this.actors[index].y >> 4, (this.actors[index].x >> 4) + 1) == 0)
          if (getCell((this.actors[index].y >> 4) + 1, (this.actors[index].x >> 4) + 1) == 1) {
            this.actors[index].direction = 1;
            return 0;
          }
        break;
      case 3:
        if (getCell(this.actors[index].y >> 4, (this.actors[index].x >> 4) - 1) == 0)
          if (getCell((this.actors[index].y >> 4) - 1, (this.actors[index].x >> 4) - 1) == 1) {
            this.actors[index].direction = 0;
            return 0;
          }
        break;
    }
    return 1;
  }

  final void updateFlyer(int index) {
    this.frame = (this.cursor = 0);
    // Only diagonal codes 4 to 7 set a step of 3 horizontal and 4 vertical pixels; cardinal codes
    // leave both at zero.
    switch (this.actors[index].direction) {
      case 4:
        this.cursor = -3;
        this.frame = -4;
        break;
      case 5:
        this.cursor = 3;
        this.frame = -4;
        break;
      case 6:
        this.cursor = -3;
        this.frame = 4;
        break;
      case 7:
        this.cursor = 3;
        this.frame = 4;
    }
    if (this.shots[index - 1].active == 0) {
      // Only type 13 fires, and only when its shot is idle.
      if ((chance(15)) && (this.actors[index].type == 13)) {
        spawnProjectile(index);
      }
    }
    moveOrRedirect(index);
  }

  final void updateChaser(int index) {
    this.frame = (this.cursor = 0);
    switch (this.actors[index].direction) {
      case 0:
        this.cursor = -4;
        break;
      case 1:
        this.cursor = 4;
        break;
      case 2:
        this.frame = -4;
        break;
      case 3:
        this.frame = 4;
    }
    // Blocked chasers pick a new direction from randomRange(0, 4) instead of moving.
    if (this.bulletY == 0) {
      if (canMoveActor(index) > 0) {
        this.actors[index].x += this.cursor;
        this.actors[index].y += this.frame;
      } else
        this.actors[index].direction = randomRange(0, 4);
    }
  }

  /**
   * type is a direction code. Only the axes a case names are written, and the other axis keeps
   * what the caller left in cursor or frame. Codes 4 to 7 randomly pick the diagonal, the vertical
   * part only, or the horizontal part only. The bounds check then uses the actor's stored
   * direction, not this argument.
   */
  final void moveActor(int index, int dist, int type) {
    switch (type) {
      case 0:
        this.cursor = -dist;
        break;
      case 1:
        this.cursor = dist;
        break;
      case 2:
        this.frame = -dist;
        break;
      case 3:
        this.frame = dist;
        break;
      case 4:
        switch (randomRange(0, 3)) {
          case 0:
            this.cursor = -dist;
            this.frame = (-dist);
            break;
          case 1:
            this.frame = (-dist);
            break;
          case 2:
            this.cursor = -dist;
        }
        break;
      case 5:
        switch (randomRange(0, 3)) {
          case 0:
            this.cursor = dist;
            this.frame = (-dist);
            break;
          case 1:
            this.frame = (-dist);
            break;
          case 2:
            this.cursor = dist;
        }
        break;
      case 6:
        switch (randomRange(0, 3)) {
          case 0:
            this.cursor = -dist;
            this.frame = dist;
            break;
          case 1:
            this.frame = dist;
            break;
          case 2:
            this.cursor = -dist;
        }
        break;
      case 7:
        switch (randomRange(0, 3)) {
          case 0:
            this.cursor = dist;
            this.frame = dist;
            break;
          case 1:
            this.frame = dist;
            break;
          case 2:
            this.cursor = dist;
        }
    }
    if (canMoveActor(index) > 0) {
      this.actors[index].x += this.cursor;
      this.actors[index].y += this.frame;
    } else if (this.actors[index].type == 6)
      this.actors[index].direction = randomRange(0, 8);
  }

  /**
   * Runners move 6 pixels per call and pick a random cardinal direction when blocked.
   */
  final void updateRunner(int index) {
    this.frame = (this.cursor = 0);
    switch (this.actors[index].direction) {
      case 0:
        this.cursor = -6;
        break;
      case 1:
        this.cursor = 6;
        break;
      case 2:
        this.frame = -6;
        break;
      case 3:
        this.frame = 6;
    }
    if (canMoveActor(index) > 0) {
      this.actors[index].x += this.cursor;
      this.actors[index].y += this.frame;
    } else
      this.actors[index].direction = randomRange(0, 4);
  }

  final void updateDiagonal(int index) {
    this.frame = (this.cursor = 0);
    switch (this.actors[index].direction) {
      case 4:
        this.cursor = -3;
        this.frame = -3;
        break;
      case 5:
        this.cursor = 3;
        this.frame = -3;
        break;
      case 6:
        this.cursor = -3;
        this.frame = 3;
        break;
      case 7:
        this.cursor = 3;
        this.frame = 3;
    }
    moveOrRedirect(index);
  }

  /**
   * A blocked diagonal mover picks a new code from randomRange(4, 8) and stays put this call.
   */
  final void moveOrRedirect(int index) {
    if (canMoveActor(index) > 0) {
      this.actors[index].x += this.cursor;
      this.actors[index].y += this.frame;
    } else
      this.actors[index].direction = randomRange(4, 8);
  }

  final int directionTowardPlayer(int index)       //求朝向英雄的方向，返回0-8
   {
    int dx = 0, dy = 0;
    // The x sign is coded as 1 (equal), 4 (player right) or 5 (player left), and the y sign as 1,
    // 2 (player below) or 3 (player above). Each product is unique.
    switch (((this.actors[0].x - this.actors[index].x) > 0) ? 1 : (this.actors[0].x - this.actors[index].x == 0) ? 0 : -1) {
      case 0:
        dx = 1;
        break;
      case 1:
        dx = 4;
        break;
      case -1:
        dx = 5;
    }
    switch (((this.actors[0].y - this.actors[index].y) > 0) ? 1 : (this.actors[0].y - this.actors[index].y == 0) ? 0 : -1) {
      case 0:
        dy = 1;
        break;
      case 1:
        dy = 2;
        break;
      case -1:
        dy = 3;
    }
    // Example: player at (40,20) and actor at (80,60) give 5*3 = 15, so the result is 4, the
    // up-left code that updateDiagonal steps as (-3,-3). The same position gives 8.
    switch (dx * dy) {
      case 15:
        return 4;
      case 12:
        return 5;
      case 10:
        return 6;
      case 8:
        return 7;
      case 5:
        return 0;
      case 4:
        return 1;
      case 3:
        return 2;
      case 2:
        return 3;
      case 1:
        return 8;
    }
    return 0;
  }

  final int canMoveActor(int index){

      // The first check tests the cell one tile beyond the step in the direction of travel. For
      // example, x=10 with cursor -3 gives -9>>4 = -1, which is below column 0, so the move is
      // blocked. Codes outside 0 to 7 skip this check.
      switch (this.actors[index].direction) {
      case 0:
        if (this.actors[index].x + this.cursor - 16 >> 4 < 0)
          return 0;
        break;
      case 1:
        if (this.actors[index].x + this.cursor + 16 >> 4 > 6)
          return 0;
        break;
      case 2:
        if (this.actors[index].y + this.frame - 16 >> 4 < 1)
          return 0;
        break;
      case 3:
        if (this.actors[index].y + this.frame + 16 >> 4 > 6)
          return 0;
        break;
      case 4:
        if ((this.actors[index].y + this.frame - 16) >> 4 < 1 || (this.actors[index].x + this.cursor - 16) >> 4 < 0)
          return 0;
        break;
      case 5:
        if ((this.actors[index].y + this.frame - 16) >> 4 < 1 || (this.actors[index].x + this.cursor + 16) >> 4 > 6)
          return 0;
        break;
      case 6:
        if ((this.actors[index].y + this.frame + 16) >> 4 > 6 || (this.actors[index].x + this.cursor - 16) >> 4 < 0)
          return 0;
        break;
      case 7:
        if ((this.actors[index].y + this.frame + 16) >> 4 > 6 || (this.actors[index].x + this.cursor + 16) >> 4 > 6)
          return 0;
        break;
    }
    // Type 6 ignores tile contents and only requires the double-length step to land inside columns
    // 0 to 6 and rows 1 to 6.
    if (this.actors[index].type == 6) {
      if ((this.actors[index].x + this.cursor * 2) / 16 < 0 || (this.actors[index].x + this.cursor * 2) / 16 > 6
        || (this.actors[index].y + this.frame * 2) / 16 < 1 || (this.actors[index].y + this.frame * 2) / 16 > 6) {
          return 0;
      }
      return 1;
    }

      // The look-ahead cell uses twice the step, so an actor stops one step before a blocking
      // cell. Only values 0, 3 and 27 are passable.
      switch (getCell(this.actors[index].y + this.frame * 2 >> 4, this.actors[index].x + this.cursor * 2 >> 4)) {
      case 1:
      case 2:
      default:
        return 0;
      case 0:
      case 3:
      case 27:
    }
      
    return 1;
  }

  /**
   * Sets a 3-pixel step on the direction's axis without clearing the other axis, then returns
   * canMoveActor's verdict without moving the actor.
   */
  final int canMoveNextStep(int index) {
    switch (this.actors[index].direction) {
      case 0:
        this.cursor = -3;
        break;
      case 1:
        this.cursor = 3;
        break;
      case 2:
        this.frame = -3;
        break;
      case 3:
        this.frame = 3;
    }
    return canMoveActor(index);
  }
}
