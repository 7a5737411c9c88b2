import javax.microedition.lcdui.Graphics;

/**
 * One class serves the player (actorType 0, driven by keys) and each enemy type (other actorType
 * values, driven by AI against GameMain.player). facingLeft is true when the body faces and moves
 * toward smaller x; state is the current state, stateTicks counts ticks within it, and frameIndex
 * indexes the frame tables.
 */
public final class Player2 extends Sprite {
  public static final byte STATE_IDLE = 0, STATE_RUN = 1, STATE_JUMP = 2, STATE_FALL = 3, STATE_LAND = 4, STATE_DROP = 5, STATE_CROUCH = 6, STATE_AIR_ATTACK = 8, STATE_SKILL = 9, STATE_ATTACK = 7, STATE_STUNNED = 14, STATE_FLEE = 10;
  public static boolean animating = false;
  boolean moveInAir = true;
  boolean swimming, armed, dead = false, dropPending = false, dieOnLanding = false, pendingReset, heldFacingLeft, directionHeld;
  byte skillVariant;
  public byte pendingState;
  byte invulnTimer, frameIndex, slopeSide = 0, comboLength;
  int pauseLength = 20, ticks = 0, lastKey = -1, savedX, savedY, attackMode;
  /**
   * Static, so each constructor call rebinds it for every instance.
   */
  public static GameMain game;
  public boolean dropAssigned = false, frozen = false, hidden = false, enabled = true;
  public int dropItem = -1;
  /**
   * Slots hold the held left key, the held right key and one spare; -999 marks an empty slot.
   */
  int[] pressedKeys = { -999, -999, -999 };
  int ticksSinceAttack;

  public Player2(GameMain main) {
    game = main;
  }

  /**
   * Types not listed keep their current x and y. life and energy refill to maxLife
   * and maxEnergy either way.
   */
  public void resetForStage(int stage) {
    this.pendingState = Player2.STATE_IDLE;
    this.state = STATE_IDLE;
    this.stateTicks = 0;
    this.invulnTimer = 0;
    this.dieOnLanding = false;
    this.directionHeld = false;
    this.actorType = 0;

    switch (stage) {
      case 0:
        this.x = 10;
        this.y = 287;
        break;
      case 1:
        this.x = 10;
        this.y = 287;
        break;
      case 2:
        this.x = 10;
        this.y = 287;
        break;
      case 3:
        this.x = 10;
        this.y = 287;
        break;
      case 4:
        this.x = 10;
        this.y = 359;
        break;
      case 5:
        this.x = 10;
        this.y = 383;
        break;
      case 6:
        this.x = 10;
        this.y = 335;
        break;
      case 7:
        this.x = 10;
        this.y = 359;
        break;
      case 8:
        this.x = 10;
        this.y = 311;
        break;
      case 9:
        this.x = 10;
        this.y = 311 - 24;
        break;
      case 10:
        this.x = 10;
        this.y = 287;
        break;
      case 11:
        this.x = 10;
        this.y = 311;
        break;
      case 23:
        this.x = 10;
        this.y = 311;
        break;
      case 24:
        this.x = 10;
        this.y = 311;
        break;
      case 25:
        this.x = 10;
        this.y = 311;
        break;
    }
    switch (stage) {
      case 0:
        this.life = this.maxLife;
        this.energy = this.maxEnergy;
        break;
      case 1:
        this.life = this.maxLife;
        this.energy = this.maxEnergy;
        break;
    }

    this.life = this.maxLife;
    this.energy = this.maxEnergy;

    this.spawnY = this.y;
    this.dead = false;
    this.drawX = this.x;
    this.drawY = this.y + 10;
  }

  /**
   * Row layout: [0] x, [1] y, [2] actorType, [3] facing (nonzero sets facingLeft), [4] patrolWidth, the
   * patrol width measured from spawn column spawnX, [5] layer. patrolStep 2 becomes the patrol step.
   */
  public void loadFromData(short[] data) {
    this.pauseLength = game.randomRange(15, 25);
    this.drawX = this.x = data[0];
    this.drawY = this.y = data[1];
    this.actorType = (byte) data[2];
    if (data[3] == 0) {
      this.facingLeft = false;
    } else {
      this.facingLeft = true;
    }

    this.patrolStep = 2;
    this.patrolWidth = data[4];
    if (this.actorType == 4) {
      this.setState(STATE_ATTACK);
    } else {
      this.state = STATE_RUN;
      this.setState(STATE_RUN);
    }

    this.spawnX = (short) this.x;
    this.spawnY = this.y;
    this.layer = data[5];

    // For stages below 20, stage 6 gives maxLife 800 and attack 260. Stages 20 to 22 and above
    // 25 keep whatever values the fields already held.
    if (GameMain.stage < 20) {
      this.maxLife = 500 + GameMain.stage * 50;
      this.attack = 200 + GameMain.stage * 10;
    } else if (GameMain.stage == 23) {
      this.maxLife = 700;
      this.attack = 240;
    } else if (GameMain.stage == 24) {
      this.maxLife = 900;
      this.attack = 280;
    } else if (GameMain.stage == 25) {
      this.maxLife = 1050;
      this.attack = 310;
    }

    // Per-type scaling applies after the stage values. Type 4 halves both, and type 6 at stage 6
    // reaches 4000. life then starts full.
    if (this.actorType == 4) {
      this.maxLife /= 2;
      this.attack /= 2;
    }
    if (this.actorType == 6)
      this.maxLife *= 5;
    if (this.actorType == 8)
      this.maxLife *= 3;
    if (this.actorType == 9)
      this.maxLife *= 3;
    this.life = this.maxLife;
    this.directionHeld = false;

    game.loadStageAssets(this.actorType);

  }

  /**
   * Stats grow with level. Level 3 gives maxLife and maxEnergy 120, attack 18, animFrame 15,
   * cooldown 80, level 15, and levelUpExperience 5 * 3 * 3 = 45.
   */
  public void setDifficulty(int level) {
    this.maxLife = 60 + level * 20;
    this.maxEnergy = 60 + level * 20;
    this.attack = level * 6;
    this.animFrame = level * 5;
    this.cooldown = 20 + level * 20;
    this.level = level * 5;
    this.levelUpExperience = 5 * level * level;
  }

  /**
   * actorType 0 keeps updating and drawing while paused; every other type returns here. Exceptions
   * from the table lookups are caught and logged with type and frame index, and drawing continues.
   */
  public void draw() {
    if (this.actorType == 0) {
    } else if (game.paused)
      return;

    try {
      loadFrameBox();
    } catch (Exception e) {
      System.out.println("type=" + this.actorType + "  curIndex=" + this.frameIndex);
    }

    // While an enemy has invulnTimer above zero, its bar is drawn at a fixed spot 40 pixels in
    // from the right of a 240-wide view.
    if (this.invulnTimer > 0 && this.actorType != 0) {
      drawLifeBar(TileMap.scrollX + GameCanvas.screenWidth - 40, TileMap.scrollY);
    }

    // States 104 and 105 draw no body. 104 only shows the icon for dropItem when dropAssigned is set.
    if (this.state == STATE_DEAD) {
      if (this.dropAssigned && this.dropItem >= 0) {
        game.canvas.drawItemIcon(this.dropItem, this.x, this.y);
      }
      return;
    }
    if (this.state == STATE_REMOVED)
      return;

    switch (this.actorType) {
      case 0:
        // Skipping even ticks of invulnTimer makes the player blink while immune.
        if (this.invulnTimer > 0 && this.invulnTimer % 2 == 0) {
          return;
        }
        // frameIndex selects the table by range: below 44 uses roleFrames; 44 to 55 uses role2Clips,
        // so 50 maps to entry 6; 56 to 59 uses role3Clips; 60 and above uses one fixed sprite.
        if (this.frameIndex < 44) {
          SpriteRenderer.addFrames(
              (byte) 44,
              this.drawX
                  + (this.facingLeft ? -this.frontReach : -this.backReach),
              this.drawY + 10, this.facingLeft, GameMain.roleClips,
              GameMain.roleFrames[this.frameIndex], 20);
        } else if (this.frameIndex < 56) {
          SpriteRenderer.addSpriteBytes(
              45,
              this.drawX
                  + (this.facingLeft ? -this.frontReach : -this.backReach),
              this.drawY + 10,
              GameMain.role2Clips[this.frameIndex - 44], Graphics.BOTTOM | Graphics.LEFT,
              this.facingLeft ? SpriteRenderer.TRANSFORM_MIRROR : SpriteRenderer.TRANSFORM_NONE, 20);
        } else if (this.frameIndex < 60) {
          SpriteRenderer.addSpriteBytes(
              46,
              this.drawX
                  + (this.facingLeft ? -this.frontReach : -this.backReach),
              this.drawY + 10,
              GameMain.role3Clips[this.frameIndex - 56], Graphics.BOTTOM | Graphics.LEFT,
              this.facingLeft ? SpriteRenderer.TRANSFORM_MIRROR : SpriteRenderer.TRANSFORM_NONE, 20);
        } else {
          SpriteRenderer
              .addImage(
                  47,
                  this.drawX
                      + (this.facingLeft ? -this.frontReach
                      : -this.backReach),
                  this.drawY + 10, Graphics.BOTTOM | Graphics.LEFT,
                  this.facingLeft ? SpriteRenderer.TRANSFORM_MIRROR : SpriteRenderer.TRANSFORM_NONE, 20);
        }
        break;
      case 1:
        SpriteRenderer.addFrames((byte) 25, this.drawX
            + (this.facingLeft ? -this.frontReach : -this.backReach),
            this.drawY + 10, !this.facingLeft, GameMain.xiaochouClips,
            GameMain.xiaochouFrames[this.frameIndex], 20);
        break;
      case 2:
        SpriteRenderer.addFrames((byte) 26, this.drawX
            + (this.facingLeft ? -this.backReach : -this.frontReach),
            this.drawY + 10, !this.facingLeft, GameMain.zhuyaoClips,
            GameMain.zhuyaoFrames[this.frameIndex], 20);
        break;
      case 3:
        SpriteRenderer.addFrames((byte) 27, this.drawX
            + (this.facingLeft ? -this.backReach : -this.frontReach),
            this.drawY + 10, !this.facingLeft, GameMain.dogClips,
            GameMain.dogFrames[this.frameIndex], 20);
        break;
      case 4:

        SpriteRenderer.addSpriteBytes(9, this.drawX, this.drawY + 10,
            GameMain.batClips[this.frameIndex], Graphics.BOTTOM | Graphics.LEFT,
            !this.facingLeft ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR, 20);
        break;

      case 5:

        if (this.frameIndex < 12) {
          SpriteRenderer.addSpriteBytes(37, this.drawX, this.drawY + 10,
              GameMain.dragonClips[this.frameIndex], Graphics.BOTTOM | Graphics.LEFT,
              !this.facingLeft ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR, 20);
        }
        break;

      case 6:
        if (this.attackMode == 1) {
          this.attackGrid = new byte[][] { { 1, 1, 0, 0, 0 }, { 1, 1, 1, 0, 0 }, { 1, 1, 1, 1, 2 }, { 1, 1, 1, 1, 2 },
              { 0, 1, 1, 1, 2 }, { 0, 0, 1, 1, 2 }, { 0, 0, 0, 1, 2 } };

          // Frames 90 to 96 appear only in the mode 1 attack sequence. Each selects one of the
          // seven grid rows.
          if (this.frameIndex < 90) {
            SpriteRenderer.addFrames((byte) 11,
                this.drawX + (this.facingLeft ? -this.backReach : -this.frontReach),
                this.drawY + 10, this.facingLeft, GameMain.boss1Clips,
                GameMain.boss1Frames[this.frameIndex], 20);
          } else {
            for (int i = 0; i < this.attackGrid[0].length; i++) {
              int gridRow = this.frameIndex % 90;
              if (this.attackGrid[gridRow][i] > 0) {
                // each grid column is drawn 15 pixels further along the facing direction
                SpriteRenderer.addFrames(
                    (byte) 11,
                    this.drawX
                        + (this.facingLeft ? -this.backReach
                        : -this.frontReach)
                        + (this.facingLeft ? -i * 15 : i * 15),
                    this.drawY + 10,
                    this.facingLeft,
                    GameMain.boss1Clips,
                    GameMain.boss1Frames[this.attackGrid[gridRow][i] + 8], 19);
              }
            }
            break;
          }
        } else {
          SpriteRenderer.addFrames((byte) 11, this.drawX, this.drawY + 10,
              this.facingLeft, GameMain.boss1Clips,
              GameMain.boss1Frames[this.frameIndex], 19);
        }
        break;
      case 8:
        if (this.frameIndex >= 0)
          SpriteRenderer.addFrames((byte) 59, this.drawX, this.drawY + 10,
              this.facingLeft, GameMain.boss2Clips,
              GameMain.boss2Frames[this.frameIndex], 19);
        break;
      case 9:
        SpriteRenderer.addFrames((byte) 62, this.drawX, this.drawY + 10,
            !this.facingLeft, GameMain.boss3Clips,
            GameMain.boss3Frames[this.frameIndex], 19);
        break;
    }
  }

  public void onStart() {
  }

  /**
   * A 40-pixel base bar with a fill of 40 * life / maxLife on top. life 300 of 1200 fills 10
   * pixels.
   */
  public void drawLifeBar(int drawX, int drawY) {
    SpriteRenderer.addFilledShape(SpriteRenderer.SHAPE_RECT, drawX, drawY, 40, 5, true, Graphics.TOP | Graphics.LEFT, 0xe60e28, 1000);
    SpriteRenderer.addFilledShape(SpriteRenderer.SHAPE_RECT, drawX, drawY, 40 * this.life / this.maxLife, 5, true, Graphics.TOP | Graphics.LEFT,
        0xf7e908, 1001);
  }

  /**
   * Refreshes the collision box for the current frameIndex. Types 0 to 3 also load backReach and frontReach,
   * which are subtracted from drawX when drawing, one or the other depending on facing.
   */
  public void loadFrameBox() {
    switch (this.actorType) {
      case 0:
        loadPlayerBox();
        break;
      case 1:
        loadXiaochouBox();
        break;
      case 2:
        loadZhuyaoBox();
        break;
      case 3:
        loadDogBox();
        break;
      case 4:
        loadBatBox();
        break;
      case 5:
        loadDragonBox();
        break;
      case 6:
        setBoss1Box();
        break;
      case 8:
        loadBoss2Box();
        break;
      case 9:
        setBoss3Box();
        break;
    }
  }

  public void loadPlayerBox() {
    this.backReach = GameMain.roleBoxes[this.frameIndex][0];
    this.frontReach = GameMain.roleBoxes[this.frameIndex][1];
    this.damage = GameMain.roleBoxes[this.frameIndex][2];
    this.stateTime = GameMain.roleBoxes[this.frameIndex][3];
    this.width = 20;
    this.height = 34;
  }

  public void loadXiaochouBox() {
    this.backReach = GameMain.xiaochouBoxes[this.frameIndex][1];
    this.frontReach = GameMain.xiaochouBoxes[this.frameIndex][0];
    this.width = 15;
    this.height = 34;
  }

  public void loadBatBox() {
    this.width = GameMain.batClips[this.frameIndex][2];
    this.height = GameMain.batClips[this.frameIndex][3];
  }

  public void loadDragonBox() {
    this.width = GameMain.dragonClips[this.frameIndex][2];
    this.height = GameMain.dragonClips[this.frameIndex][3];
  }

  public void loadDogBox() {
    this.backReach = GameMain.dogBoxes[this.frameIndex][0];
    this.frontReach = GameMain.dogBoxes[this.frameIndex][1];
    this.width = 35;
    this.height = 23;
  }

  public void loadZhuyaoBox() {
    this.backReach = GameMain.zhuyaoBoxes[this.frameIndex][0];
    this.frontReach = GameMain.zhuyaoBoxes[this.frameIndex][1];
    this.width = 22;
    this.height = 39;
  }

  public void setBoss1Box() {
    this.width = 40;
    this.height = 39;
  }

  public void loadBoss2Box() {
    this.width = GameMain.boss2Sizes[this.frameIndex][0];
    this.height = GameMain.boss2Sizes[this.frameIndex][1];
  }

  public void setBoss3Box() {
    this.width = 81;
    this.height = 82;
  }

  byte[] drawXOffsets = null, drawYOffsets = null, frameSequence = null;
  byte[][] attackGrid = null;

  /**
   * drawX and drawY are rebuilt every tick as draw coordinates. They are zeroed here, set to
   * per-frame offsets by the state code, then shifted by x and y at the end. setState only
   * stores pendingState; the new state starts on the next tick with stateTicks 0.
   */
  public void tick() {
    this.drawXOffsets = null;
    this.drawYOffsets = null;
    this.frameSequence = null;
    this.drawX = this.drawY = 0;
    if (this.pendingState != this.state) {
      this.stateTicks = 0;
      this.state = this.pendingState;
    }
    if (invulnTimer > 0) {
      invulnTimer--;
    }

    // Types 1, 2, 3 and 9 use patrolAi with ranges 30, 40, 80 and 100. Type 6 uses boss1Ai and
    // type 8 uses boss2Ai, both with an idle range of 10.
    switch (this.actorType) {
      case 0:
        updatePlayer();
        break;

      case 1:
        updateXiaochou();
        patrolAi(this, GameMain.player, 30);
        break;

      case 2:
        updateZhuyao();
        patrolAi(this, GameMain.player, 40);
        break;

      case 3:
        updateDog();
        patrolAi(this, GameMain.player, 80);
        break;

      case 4:
        updateBat();
        break;

      case 5:
        updateDragon();
        break;

      case 6:
        updateBoss1();
        boss1Ai(this, GameMain.player, 10);
        break;

      case 8:
        updateBoss2();
        boss2Ai(this, GameMain.player, 10);
        break;

      case 9:
        updateBoss3();
        patrolAi(this, GameMain.player, 100);
        break;

    }
    this.drawX += this.x;
    this.drawY += this.y;
  }

  public void updatePlayer() {
    if (this.state != STATE_DYING) {
      if (this.life <= 0) {
        this.dead = true;
        this.life = 0;
        this.setState(STATE_DYING);
      }
      // Dropping below the map ends play. With mapSize[1] of 10, y past 280 switches the game
      // state to 12.
      if (this.y > 40 + GameMain.viewport.mapSize[1] * 24) {
        this.dead = true;
        this.life = 0;
        game.canvas.setState(GameCanvas.STATE_WIPE);
      }
    }
    switch (this.state) {

      // Even idle calls moveBy, 5 pixels down on land, so ground loss is noticed and the swim
      // clamp still applies.
      case STATE_IDLE:
        Player2.animating = false;
        this.frameSequence = new byte[] { 0, 0, 1, 1, 2, 2, 3, 3 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        Player2.animating = false;
        if (this.swimming)
          moveBy(0, 0);
        else
          moveBy(0, 5);

        if (++this.stateTicks == this.frameSequence.length)
          this.stateTicks = 0;
        break;

      case STATE_RUN:
        if (this.swimming) {

          this.frameSequence = new byte[] { 0, 0, 1, 1, 0, 0, 2, 2 };
          this.frameIndex = this.frameSequence[this.stateTicks];

          switch (this.swimDirection) {
            case 0:
              moveBy(-7, 0);
              break;
            case 1:
              moveBy(7, 0);
              break;
            case 2:
              moveBy(0, -8);
              break;
            case 3:
              moveBy(0, 8);
              break;
          }

          if (++this.stateTicks >= this.frameSequence.length)
            this.stateTicks = 0;
          return;
        }
        this.frameSequence = new byte[] { 4, 5, 6, 7, 8, 9 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        this.drawYOffsets = new byte[] { 0, 2, 2, 0, 2, 2 };

        if (this.facingLeft)
          moveBy(-7, 10);
        else
          moveBy(7, 10);
        this.drawY += this.drawYOffsets[this.stateTicks];

        if (++this.stateTicks >= this.frameSequence.length)
          this.stateTicks = 0;
        break;

      case STATE_JUMP:
        this.frameSequence = new byte[] { 10, 11, 12, 13, 14, 15 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (this.stateTicks == 1)
          game.queueEffect(
              this.x + this.width / 2,
              this.y + 10, (byte) 1, 0, 0, 0);
        if (this.facingLeft)
          moveBy(moveInAir ? -7 : 0,
              this.stateTicks == 0 ? -1 : -14);
        else
          moveBy(moveInAir ? 7 : 0,
              this.stateTicks == 0 ? -1 : -14);

        if (++this.stateTicks >= this.frameSequence.length)
          this.setState(STATE_FALL);
        break;

      // State 3 has no frame limit. It ends only when moveBy finds ground and land switches
      // to state 4, so stateTicks keeps counting until then.
      case STATE_FALL:
        if (this.stateTicks == 0)
          this.frameIndex = 16;
        else
          this.frameIndex = 17;

        if (this.facingLeft)
          moveBy(moveInAir ? -7 : 0,
              this.stateTicks == 0 ? 0 : 14);
        else
          moveBy(moveInAir ? 7 : 0,
              this.stateTicks == 0 ? 0 : 14);

        this.stateTicks++;
        break;

      case STATE_LAND:
        this.frameSequence = new byte[] { 18, 19 };
        this.frameIndex = this.frameSequence[this.stateTicks];

        if (++this.stateTicks >= this.frameSequence.length)
          if (this.directionHeld)
            this.setState(STATE_RUN);
          else
            this.setState(STATE_IDLE);

        game.queueEffect(
            this.x + (this.facingLeft ? -12 : -12),
            this.y, (byte) 2, 0, 0, 0);
        game.queueEffect(
            this.x + (this.facingLeft ? 20 : 15),
            this.y, (byte) 2, 1, 0, 0);

        break;

      case STATE_DROP:
        this.frameIndex = 17;
        moveBy(0, 10);
        break;

      case STATE_CROUCH:
        this.frameIndex = 10;
        break;

      // The combo stops when stateTicks reaches comboLength. 24 exceeds the 22 frames, so after the
      // last press the length check ends it.
      case STATE_ATTACK:
        this.frameSequence = new byte[] { 24, 25, 26, 25, 26, 25, 26, 27, 28, 29, 30, 31, 31, 31, 30, 29, 28, 29, 30,
            31, 31, 31 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        this.stateTicks++;
        if (this.stateTicks == this.comboLength)
          this.setState(STATE_IDLE);

        if (this.frameIndex == 31)
          moveBy(this.facingLeft ? -2 : 2, 1);
        if (this.stateTicks == this.frameSequence.length)
          this.setState(STATE_IDLE);
        moveBy(0, 1);
        break;

      case STATE_AIR_ATTACK:
        this.frameSequence = new byte[] { 32, 32, 33, 34, 35, 36 };
        this.drawYOffsets = new byte[] { 0, 0, 1, 2, 6, 4 };
        this.drawY += this.drawYOffsets[this.stateTicks];
        if (this.stateTicks == 0)
          moveBy(this.facingLeft ? -10 : 10, 0);
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length) {
          moveBy(this.facingLeft ? -10 : 10, 0);
          this.setState(STATE_DROP);
        }
        break;
      case STATE_SKILL:
        int variant = this.skillVariant % 2;
        if (variant == 0) {
          this.frameSequence = new byte[] { 44, 45, 46, 46, 47, 48, 47, 48, 47, 48, 47, 48, 47, 48, 49, 50, 49, 49, 50,
              50, 49, 49, 50, 50, 50, 50 };
          if (this.stateTicks == 3)
            game.queueEffect(
                this.x,
                this.y + 10, (byte) 3, this.facingLeft ? 0 : 1, 0, 0);
          if (this.stateTicks == 14)
            GameMain.addShot(this.facingLeft ? this.x : this.x + 20, this.y + 5, 0, this.facingLeft, 0, 0, 0, 0, 0,
                GameMain.playerShots);

          this.frameIndex = this.frameSequence[this.stateTicks];
          Player2.animating = false;
          moveBy(0, 5);
          if (++this.stateTicks == this.frameSequence.length)
            this.setState(STATE_IDLE);
        } else if (variant == 1) {
          if (this.stateTicks == 0) {
            game.queueEffect(
                this.x + (this.facingLeft ? 10 : 10),
                this.y - 10, (byte) 7,
                this.facingLeft ? 1 : 0, 0, 0);
          }
          this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0, 19, 16, 37, 38, 39, 40, 41, 42, 43, 16, 0, 0, 0, 0, 0 };
          this.drawYOffsets = new byte[] { 0, 0, 0, 0, 0, -2, -10, -30, -44, -58, -62, -58, -44, -30, -16, -6, 0, 0, 0, 0,
              0 };
          this.drawY = this.drawYOffsets[this.stateTicks];
          if (this.stateTicks == 13)
            GameMain.addShot(this.facingLeft ? this.x - 20 : this.x + 20, this.y + 10, 8, this.facingLeft, 0, 0, 0, 0,
                0, GameMain.playerShots);
          this.frameIndex = this.frameSequence[this.stateTicks];
          Player2.animating = false;
          moveBy(0, 5);
          if (++this.stateTicks == this.frameSequence.length)
            this.setState(STATE_IDLE);
        }
        break;

      // Hurt pushes the sprite 5 pixels against its facing for three ticks, then returns it to
      // idle.
      case STATE_HURT:
        this.frameIndex = 61;
        this.drawYOffsets = new byte[] { -2, -4, -2 };
        this.drawY += this.drawYOffsets[this.stateTicks];

        moveBy(this.facingLeft ? 5 : -5, 0);
        if (++this.stateTicks == drawYOffsets.length)
          this.setState(STATE_IDLE);
        break;

      // GameMIDlet.delay is 300 during the death frames and is set back to 100 after the last one,
      // when the game state switches to 12.
      case STATE_DYING:
        this.frameSequence = new byte[] { 56, 57, 58, 58, 60 };
        this.drawYOffsets = new byte[] { 0, -8, -10, -8, 0 };
        this.frameIndex = this.frameSequence[this.stateTicks];

        GameMIDlet.delay = 300;

        moveBy(this.facingLeft ? 10 : -10, 1);

        this.drawY = this.drawYOffsets[this.stateTicks];

        if (++this.stateTicks == this.frameSequence.length) {
          this.drawX += this.x;
          this.drawY += this.y;
          game.canvas.setState(GameCanvas.STATE_WIPE);
          GameMIDlet.delay = 100;
        }
        break;
    }
  }

  public void updateXiaochou() {
    switch (this.state) {
      case STATE_IDLE:
        this.frameSequence = new byte[] { 0, 0, 0, 0, 1, 1 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      // stateTicks is not advanced here. patrolAi increments it and resets it at 20, which is a
      // multiple of 4, so the cycle stays even. The state 1 cases of updateDog and
      // updateZhuyao rely on the same counter.
      case STATE_RUN:
        this.frameSequence = new byte[] { 2, 2, 3, 3 };
        this.drawYOffsets = new byte[] { 0, 0, -5, -5 };
        this.drawY = this.drawYOffsets[this.stateTicks % 4];
        if (this.stateTicks % 2 == 0)
          ;
        this.frameIndex = this.frameSequence[this.stateTicks % 4];
        break;

      case STATE_PAUSE:
        this.frameIndex = 0;
        break;
      case STATE_ATTACK:
        this.frameSequence = new byte[] { 4, 5, 6, 7, 8, 9 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case STATE_WIND_UP:
        this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_ATTACK);
        break;
      // Knockback slides 4 pixels per tick against the facing. If a tile test ahead hits, y
      // snaps to the row instead, as in tryMove.
      case STATE_KNOCKBACK:
        this.frameSequence = new byte[] { 12, 12, 12, 12, 12, 12 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        int probeOffset = this.facingLeft ? this.width / 2 + 8 : -this.width / 2 - 8;
        boolean edgeAhead = false;
        int probeDepth = 10;
        if (game.viewport.canFallThrough(this.x + probeOffset + this.width / 2,
            this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isRisingSlopeAt(this.x + probeOffset + this.width / 2, this.y))
          edgeAhead = true;
        else if (game.viewport.isFallingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y))
          edgeAhead = true;
        if (edgeAhead)
          this.y = (short) ((this.y + probeDepth) / 24 * 24 - 1);
        else
          this.x += this.facingLeft ? 4 : -4;
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;
      case STATE_HURT:
        this.frameSequence = new byte[] { 12, 12 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case STATE_DYING:
        this.frameSequence = new byte[] { 13, 14, 15, 15, 15 };
        this.drawYOffsets = new byte[] { -5, 0, 0, 0, 0 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        this.drawY = this.drawYOffsets[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_DEAD);
        break;
    }
  }

  public void updateDog() {
    switch (this.state) {
      case STATE_IDLE:
        this.frameSequence = new byte[] { 0, 0, 0, 0 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case STATE_RUN:
        this.frameSequence = new byte[] { 3, 1, 2, 5, 6 };
        tryMove(this.facingLeft ? -5 : 5, 1);
        this.frameIndex = this.frameSequence[this.stateTicks % 5];
        break;

      case STATE_PAUSE:
        this.frameIndex = 0;
        break;
      case STATE_ATTACK:
        this.frameSequence = new byte[] { 5, 7, 8 };
        this.drawYOffsets = new byte[] { -6, -4, -6 };
        this.drawY = this.drawYOffsets[this.stateTicks];
        this.frameIndex = this.frameSequence[this.stateTicks];
        tryMove(this.facingLeft ? -10 : 10, 1);
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case STATE_WIND_UP:
        this.frameSequence = new byte[] { 0, 4, 4, 4, 4, 4 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_ATTACK);
        break;

      case STATE_KNOCKBACK:
        this.frameSequence = new byte[] { 5, 5, 5, 5 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        int probeOffset = this.facingLeft ? 8 + this.width / 2 : -8 - this.width / 2;
        boolean edgeAhead = false;
        int probeDepth = 10;
        if (game.viewport.canFallThrough(this.x + probeOffset + this.width / 2,
            this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isRisingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isFallingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y + probeDepth))
          edgeAhead = true;
        if (edgeAhead)
          this.y = (short) ((this.y + probeDepth) / 24 * 24 - 1);
        else
          this.x += this.facingLeft ? 4 : -4;
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;

      case STATE_HURT:
        this.frameSequence = new byte[] { 9, 9 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case STATE_DYING:
        this.frameIndex = 9;
        if (++this.stateTicks == 2)
          this.setState(STATE_DEAD);
        break;
    }
  }

  public void updateBoss1() {
    switch (this.state) {
      case STATE_IDLE:
        this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case STATE_RUN:
        this.frameSequence = new byte[] { 0, 1, 2 };
        tryMove(this.facingLeft ? -5 : 5, 1);
        this.frameIndex = this.frameSequence[this.stateTicks % 3];
        this.stateTicks++;
        break;

      case STATE_ATTACK:
        if (this.attackMode == 3) {
          this.frameSequence = new byte[] { 10, 11, 12, 13, 14 };
        } else if (this.attackMode == 1) {
          this.frameSequence = new byte[] { 9, 90, 91, 92, 93, 94, 95, 96, 10, 11, 12, 13, 14 };
          this.drawXOffsets = new byte[] { 5, 5, 5, 5, 5, 5, 5, 5, 80, 80, 100, 100, 100 };
          // drawX carries the lunge offset for drawing only. The body stays at x until the last
          // frame.
          this.drawX = this.facingLeft ? -this.drawXOffsets[this.stateTicks] : this.drawXOffsets[this.stateTicks];
        } else if (this.attackMode == 2) {
          this.frameSequence = new byte[] { 3, 4, 5, 6, 7, 8 };
        }
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length) {
          if (this.attackMode == 2) {
            GameMain.addShot(this.facingLeft ? this.x : this.x + 10, this.y - 5, 11, this.facingLeft, this.attack, 0, 0, 0, 0,
                GameMain.enemyShots);
          }
          // The final offset is committed to x, so mode 1 ends 100 pixels along the facing
          // direction. Modes 2 and 3 set no offsets and end where they started.
          this.x += this.drawX;
          this.drawX = 0;
          this.setState(STATE_IDLE);
        }
        break;
      case STATE_WIND_UP:
        if (this.stateTicks == 0)
          if (this.attackMode == 3)
            ;
          else
            game.queueEffect(
                this.x + (this.facingLeft ? 10 : 40),
                this.y - 40, (byte) 7,
                this.facingLeft ? 1 : 0, 0, 0);
        this.frameSequence = new byte[] { 0, 0, 0, 0, 0 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_ATTACK);
        break;
      case STATE_KNOCKBACK:
        this.frameSequence = new byte[] { 15, 15, 15, 15 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        int probeOffset = this.facingLeft ? 8 + this.width / 2 : -8 - this.width / 2;
        boolean edgeAhead = false;
        int probeDepth = 10;
        if (game.viewport.canFallThrough(this.x + probeOffset + this.width / 2,
            this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isRisingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isFallingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isRisingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y - 20))
          edgeAhead = true;
        else if (game.viewport.isFallingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y - 20))
          edgeAhead = true;
        if (edgeAhead)
          this.y = (short) ((this.y + probeDepth) / 24 * 24 - 1);
        else
          this.x += this.facingLeft ? 4 : -4;
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;

      case STATE_HURT:
        this.frameSequence = new byte[] { 15, 15 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case STATE_DYING:
        this.frameIndex = 15;
        if (++this.stateTicks == 2)
          this.setState(STATE_DEAD);
        break;
    }
  }

  public void updateBoss2() {
    switch (this.state) {
      case STATE_IDLE:
        this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // When facing left, rightEdge holds the right edge, and x is recomputed from each frame's
        // width so that edge stays put. With x 100 and a first width of 40, state 43 stores
        // 140; a frame 60 wide then gives x 80.
        if (this.facingLeft)
          this.x = this.rightEdge - GameMain.boss2Sizes[0][0];
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case STATE_RUN:
        this.frameSequence = new byte[] { 0, 1, 2 };
        tryMove(this.facingLeft ? -5 : 5, 1);
        this.frameIndex = this.frameSequence[this.stateTicks % 3];
        this.stateTicks++;
        break;

      case STATE_ATTACK:
        if (this.stateTicks == 0 && this.attackMode == 2)
          game.queueEffect(
              this.x + (this.facingLeft ? 10 : 40),
              this.y - 40, (byte) 7,
              this.facingLeft ? 1 : 0, 0, 0);

        if (this.attackMode == 1) {
          this.frameSequence = new byte[] { 3, 4, 5, 6, 7, 8, 9, 8, 7, 6, 5, 4, 3, 0 };
          this.drawXOffsets = new byte[] { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 0 };
        } else if (this.attackMode == 2) {
          // A -1 entry keeps the previous frame for one more tick, so frameIndex never takes a
          // negative value here.
          this.frameSequence = new byte[] { 1, 13, 14, 15, -1, 15, 14, 13, 10, 11, 12 };
          this.drawXOffsets = new byte[] { 0, 0, 0, 0, 0, 60, 60, 60, 60, 60, 60 };
        }
        this.drawX = this.facingLeft ? -this.drawXOffsets[this.stateTicks] : this.drawXOffsets[this.stateTicks];
        if (this.frameSequence[this.stateTicks] >= 0) {
          this.frameIndex = this.frameSequence[this.stateTicks];
          if (this.facingLeft)
            this.x = this.rightEdge
                - GameMain.boss2Sizes[this.frameIndex][0];
        }

        if (++this.stateTicks == this.frameSequence.length) {
          this.x += this.drawX;
          // The anchor moves with the committed offset; otherwise the next idle frame would pull
          // x back.
          if (this.facingLeft)
            this.rightEdge += this.drawX;
          this.drawX = 0;
          if (this.attackMode == 2) {
            GameMain.addShot(
                this.facingLeft ? this.x + 5 : this.x + 40,
                this.y + 10, 12, this.facingLeft, this.attack, 0, 0, 0, 0, GameMain.enemyShots);
          }
          this.setState(STATE_IDLE);
        }
        break;
      case STATE_WIND_UP:
        this.frameSequence = new byte[] { 0, 0, 0, 0, 0 };
        if (this.facingLeft)
          this.rightEdge = this.x + GameMain.boss2Sizes[0][0];
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_ATTACK);
        break;
      case STATE_KNOCKBACK:
        this.frameSequence = new byte[] { 16, 16, 16, 16 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        int probeOffset = this.facingLeft ? 8 + this.width / 2 : -8 - this.width / 2;
        boolean edgeAhead = false;
        int probeDepth = 10;
        if (game.viewport.canFallThrough(this.x + probeOffset + this.width / 2,
            this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isRisingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isFallingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isRisingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y - 20))
          edgeAhead = true;
        else if (game.viewport.isFallingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y - 20))
          edgeAhead = true;
        if (edgeAhead)
          this.y = (short) ((this.y + probeDepth) / 24 * 24 - 1);
        else
          this.x += this.facingLeft ? 4 : -4;
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;

      case STATE_HURT:
        this.frameSequence = new byte[] { 16, 16 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case STATE_DYING:
        this.frameIndex = 16;
        if (++this.stateTicks == 2)
          this.setState(STATE_DEAD);
        break;
    }
  }

  public void updateBoss3() {
    switch (this.state) {
      case STATE_IDLE:
        this.frameSequence = new byte[] { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };
        // Same right-edge anchoring as updateBoss2, using the current collision width.
        if (this.facingLeft)
          this.x = this.rightEdge - this.width;
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case STATE_RUN:
        this.frameSequence = new byte[] { 0, 1, 2, 3 };
        tryMove(this.facingLeft ? -5 : 5, 1);
        this.frameIndex = this.frameSequence[this.stateTicks % 4];
        this.stateTicks++;
        break;

      // attackMode is forced to 2 so the case 6 drawing and other readers see the shot mode. The
      // shot fires on the last frame.
      case STATE_ATTACK:
        if (this.stateTicks == 0)
          game.queueEffect(
              this.x + (this.facingLeft ? 10 : 40),
              this.y - 40, (byte) 7,
              this.facingLeft ? 1 : 0, 0, 0);

        this.attackMode = 2;
        this.frameSequence = new byte[] { 4, 5, 6, 7, 8, 9, 10 };
        this.drawXOffsets = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
        this.drawX = this.facingLeft ? -this.drawXOffsets[this.stateTicks] : this.drawXOffsets[this.stateTicks];
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (this.facingLeft)
          this.x = this.rightEdge - this.width;

        if (++this.stateTicks == this.frameSequence.length) {
          this.x += this.drawX;
          if (this.facingLeft)
            this.rightEdge += this.drawX;
          this.drawX = 0;
          GameMain.addShot(this.facingLeft ? this.x + 5 : this.x + 40, this.y + 10, 13, this.facingLeft, this.attack, 0, 0, 0, 0, GameMain.enemyShots);
          this.setState(STATE_IDLE);
        }
        break;

      case STATE_WIND_UP:
        this.frameSequence = new byte[] { 4, 4, 4, 4, 4 };
        if (this.facingLeft)
          this.rightEdge = this.x + this.width;
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_ATTACK);
        break;

      case STATE_KNOCKBACK:
        this.frameSequence = new byte[] { 11, 11, 11, 11 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        int probeOffset = this.facingLeft ? 8 + this.width / 2 : -8 - this.width / 2;
        boolean edgeAhead = false;
        int probeDepth = 10;
        if (game.viewport.canFallThrough(this.x + probeOffset + this.width / 2,
            this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isRisingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isFallingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isRisingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y - 20))
          edgeAhead = true;
        else if (game.viewport.isFallingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y - 20))
          edgeAhead = true;
        if (edgeAhead)
          this.y = (short) ((this.y + probeDepth) / 24 * 24 - 1);
        else
          this.x += this.facingLeft ? 4 : -4;
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;

      case STATE_HURT:
        this.frameSequence = new byte[] { 11, 11 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case STATE_DYING:
        this.frameIndex = 11;
        if (++this.stateTicks == 2)
          this.setState(STATE_DEAD);
        break;
    }
  }

  public void updateZhuyao() {
    switch (this.state) {
      case STATE_IDLE:
        this.frameSequence = new byte[] { 0, 0, 0, 0 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case STATE_RUN:
        this.frameSequence = new byte[] { 2, 3, 2, 1 };
        this.frameIndex = this.frameSequence[this.stateTicks % 4];
        break;

      case STATE_PAUSE:
        this.frameIndex = 0;
        break;
      case STATE_ATTACK:
        this.frameSequence = new byte[] { 7, 7, 8, 8 };
        this.drawYOffsets = new byte[] { 5, 5, 4, 4 };
        this.drawY = this.drawYOffsets[this.stateTicks];
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case STATE_WIND_UP:
        this.frameSequence = new byte[] { 0, 6, 6, 6, 6, 6, 6 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_ATTACK);
        break;
      case STATE_KNOCKBACK:
        this.frameSequence = new byte[] { 4, 4, 4, 4 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        int probeOffset = this.facingLeft ? 8 + this.width / 2 : -8 - this.width / 2;
        boolean edgeAhead = false;
        int probeDepth = 10;
        if (game.viewport.canFallThrough(this.x + probeOffset + this.width / 2,
            this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isRisingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isFallingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y + probeDepth))
          edgeAhead = true;
        else if (game.viewport.isRisingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y - 20))
          edgeAhead = true;
        else if (game.viewport.isFallingSlopeAt(
            this.x + probeOffset + this.width / 2, this.y - 20))
          edgeAhead = true;
        if (edgeAhead)
          this.y = (short) ((this.y + probeDepth) / 24 * 24 - 1);
        else
          this.x += this.facingLeft ? 4 : -4;
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;

      case STATE_HURT:
        this.frameSequence = new byte[] { 4, 4 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case STATE_DYING:
        this.frameIndex = 5;
        if (++this.stateTicks == 2)
          this.setState(STATE_DEAD);
        break;
    }
  }

  /**
   * Type 4 only patrols between spawnX and spawnX + patrolWidth at 5 pixels per tick, with a bob offset,
   * until it dies.
   */
  public void updateBat() {
    switch (this.state) {

      case STATE_ATTACK:
        this.frameSequence = new byte[] { 0, 1, 2 };
        this.drawYOffsets = new byte[] { 0, -1, 1 };
        this.drawY += this.drawYOffsets[this.stateTicks % 3];
        this.drawXOffsets = new byte[] { 0, -3, 7 };
        this.drawX += this.drawXOffsets[this.stateTicks % 3];
        this.frameIndex = this.frameSequence[this.stateTicks % 3];
        if (this.x > this.spawnX + this.patrolWidth)
          this.facingLeft = true;
        if (this.x < this.spawnX)
          this.facingLeft = false;
        this.x += this.facingLeft ? -5 : 5;
        this.stateTicks++;
        break;

      case STATE_DYING:
        this.frameIndex = 4;
        if (++this.stateTicks == 2) {
          this.setState(STATE_DEAD);
        }
        break;
    }
  }

  public void updateDragon() {
    switch (this.state) {
      case STATE_IDLE:
        this.frameSequence = new byte[] { 0, 0, 0, 0 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case STATE_RUN:
        this.frameSequence = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
        this.frameIndex = this.frameSequence[this.stateTicks % 8];
        if (this.x > this.spawnX + this.patrolWidth)
          this.facingLeft = true;
        if (this.x < this.spawnX)
          this.facingLeft = false;
        this.x += this.facingLeft ? -5 : 5;
        this.stateTicks++;
        break;

      case STATE_HURT:
        this.frameSequence = new byte[] { 8, 9 };
        this.frameIndex = this.frameSequence[this.stateTicks];
        if (++this.stateTicks == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case STATE_DYING:
        this.frameIndex = 10;
        if (++this.stateTicks == 2)
          this.setState(STATE_DEAD);
        break;
    }
  }

  public void tryMove(int dx, int dy) {
    // frontX is the front edge: x + dx when facing left, the right edge otherwise. The tile tests
    // run at the feet (y + dy) and the head (y + dy - height).
    int frontX = this.facingLeft ? this.x + dx : this.x + dx + this.width;
    if (game.viewport.canFallThrough(frontX, this.y + dy))
      ;
    else if (game.viewport.isRisingSlopeAt(frontX, this.y + dy))
      ;
    else if (game.viewport.isFallingSlopeAt(frontX, this.y + dy))
      ;
    else if (game.viewport.isRisingSlopeAt(frontX, this.y + dy - this.height))
      ;
    else if (game.viewport.isFallingSlopeAt(frontX, this.y + dy - this.height))
      ;
    else {
      // With no tile hit, the step goes ahead only if canWalkThrough holds 12 pixels above the feet.
      // Otherwise the sprite turns to face its spawn column spawnX.
      if (game.viewport.canWalkThrough(frontX, this.y - 12)) {
        this.x += dx;
      } else if (frontX < this.spawnX) {
        this.facingLeft = false;
        this.x += dx;
      } else {
        this.facingLeft = true;
        this.x -= dx;
      }
      return;
    }
    // After a tile hit, y snaps to one pixel above the row boundary: from y 70 with dy 1, 71
    // / 24 * 24 - 1 = 47. Facing is then chosen relative to spawnX.
    this.y = (short) ((this.y + dy) / 24 * 24 - 1);
    if (frontX < this.spawnX) {
      this.facingLeft = false;
      this.x += dx;
    } else {
      this.facingLeft = true;
      this.x -= dx;
    }
  }

  /**
   * Moves by moveX along x and moveY along y, with tile collision. frameIndex must already hold
   * the new frame, because loadFrameBox refreshes width and height from it before any probe; every
   * state sets frameIndex before calling here.
   */
  public void moveBy(int moveX, int moveY) {
    Player2.animating = true;
    loadFrameBox();
    TileMap map = game.viewport;
    // Swimming skips all tile tests. Vertical movement applies only in state 1. In game state 11
    // the sprite is clamped to x 0 or the scroll edge up to 240 - width, and to y from
    // height + 30 up to 320.
    if (this.swimming) {
      this.x += moveX;
      if (this.state == STATE_RUN)
        this.y += moveY;
      if (GameMain.canvas.currentState == GameCanvas.STATE_PLAYING) {
        this.x = map.bounded ? (short) Math.max(TileMap.scrollX, this.x) : (short) Math.max(0, this.x);
        this.x = (short) Math.min(this.x, GameCanvas.screenWidth - this.width);
        this.y = (short) Math.max(this.height + 30, this.y);
        this.y = (short) Math.min(this.y, GameCanvas.screenHeight);
      }
      return;
    }
    // The horizontal probe uses the leading edge. Moving left tests x + moveX; moving right
    // tests x + width + moveX. With moveX 0 the probe value is unused.
    int edgeOffset = moveX < 0 ? 0
        : (moveX == 0 ? (facingLeft ? 0 : width) : width);
    int probeOffset = edgeOffset + moveX;
    if (moveX != 0) {
      if (map.canWalkThrough(x + probeOffset, y) && map.canWalkThrough(x + probeOffset, y - height)) {
        x += moveX;
      } else {
        // A blocked step aligns to the tile edge instead of moving. With tileWidth 24, moving left
        // from x 50 by 7 probes 43, so x becomes 48. Moving right from x 100 by 7 with
        // width 20 probes 127, so x becomes 120 - 20 - 1 = 99.
        x = (short) (moveX < 0
            ? ((x + probeOffset) / map.tileWidth) * map.tileWidth + map.tileWidth
            : ((x + probeOffset) / map.tileWidth) * map.tileWidth - width - 1);
      }
    }
    // Landing snaps y to one pixel above the row boundary and runs land, so the fall,
    // knock and hurt states end here. A free fall in any other state raises dropPending, which turns
    // into state 5 below unless a slope tile catches the sprite.
    if (moveY > 0) {
      if (map.hasEntityAt(x, y + moveY)) {
        y = map.landingY;
        land();
      } else if (!map.canFallThrough(x + 5, y + moveY) || !map.canFallThrough(x + width - 5, y + moveY)) {
        land();
        y = (short) ((y + moveY) / map.tileHeight * map.tileHeight - 1);
      } else {
        if (map.isPlatformAt(x + width / 2, y + moveY)) {
          land();
          y = (short) ((((y + moveY) / map.tileHeight) * map.tileHeight) - 1);
        } else {
          y = (short) (y + moveY);
          if (state != STATE_DROP && state != STATE_FALL && state != STATE_HURT && state != STATE_DYING)
            dropPending = true;
        }
      }
    } else if (moveY < 0) {
      if (map.canRiseThrough(x, y + moveY - height) && map.canRiseThrough(x + width, y + moveY - height)) {
        y = (short) (y + moveY);
      } else {
        // Hitting something overhead puts the head just below that row. From y 60 with moveY
        // -14 and height 34, the probe is 12, row 0, so y becomes 0 + 24 + 34 = 58.
        y = (short) (((y + moveY - height) / map.tileHeight) * map.tileHeight + map.tileHeight + height);
        dropPending = true;
      }
    }
    // Slope rows set y from the centre column inside the tile. With the centre 6 pixels into a
    // tile and y in the row starting at 48, type one gives 48 + 24 - 6 - 1 = 65 and type zero
    // gives 48 + 6 - 1 = 53. slopeSide records which slope was found.
    if (map.isRisingSlopeAt(x + width / 2, y) && moveY > 0) {
      land();
      y = (short) (((y) / 24) * 24 + 24 - ((x + width / 2) % 24) - 1);
      slopeSide = -1;
    } else if (map.isFallingSlopeAt(x + width / 2, y) && moveY > 0) {
      land();
      y = (short) ((y) / 24 * 24 + ((x + width / 2) % 24) - 1);
      slopeSide = 1;
    } else {
      slopeSide = 0;
      // dropPending reaching here means a free fall with no slope under the centre, so the sprite
      // switches to state 5.
      if (dropPending)
        setState(STATE_DROP);
    }
    dropPending = false;

    // In game state 11, x stays between the scroll edge (or 0 on an unbounded map) and
    // mapSize[0] * 24 - width, and y never goes below 10.
    if (GameMain.canvas.currentState == GameCanvas.STATE_PLAYING) {
      this.x =
          map.bounded ? (short) Math.max(TileMap.scrollX, this.x)
              : (short) Math.max(0, this.x);
      this.x =
          (short) Math.min(this.x, GameMain.viewport.mapSize[0] * 24 - width);
      this.y = (short) Math.max(10, this.y);
    }
  }

  /**
   * Moves sprite one step per axis toward the target and snaps once within a step. stepX applies to
   * x and stepY to y. From x 100 toward 112 with step 5, it goes 105, 110, 112. It also
   * returns true after 30 calls counted in stateTicks, so the caller's state change must reset it.
   */
  public static boolean approach(Player2 sprite, int destX, int destY, int stepX, int stepY) {
    if (Math.abs(sprite.x - destX) > stepX)
      if (sprite.x < destX)
        sprite.x += stepX;
      else
        sprite.x -= stepX;
    else
      sprite.x = destX;
    if (Math.abs(sprite.y - destY) > stepY)
      if (sprite.y < destY)
        sprite.y += stepY;
      else
        sprite.y -= stepY;
    else
      sprite.y = destY;

    if (sprite.x == destX && sprite.y == destY)
      return true;
    if (++sprite.stateTicks >= 30)
      return true;
    else
      return false;
  }

  /**
   * The result is at least 1 even when defense exceeds rawDamage: 12 against 20 still deals 1. A
   * hit grants 15 ticks of immunity and is ignored in states 9, 103 and 104.
   */
  public void takeDamage(int rawDamage, int defense) {
    if (this.state == STATE_DEAD || this.state == STATE_DYING || this.state == STATE_SKILL) {
      return;
    }

    int dmg = rawDamage - defense;
    if (dmg < 1)
      dmg = 1;

    if (this.invulnTimer == 0) {
      this.life -= dmg;
      this.invulnTimer = 15;

      if (this.life <= 0) {
        this.setState(STATE_DYING);
      } else {
        if (game.player.energy < game.player.maxEnergy)
          game.player.energy++;
        this.setState(STATE_HURT);
        game.queueEffect(
            this.x + (this.facingLeft ? 7 : 10),
            this.y - 7, (byte) 4, this.facingLeft ? 1 : 0, 0, 0);
      }
    }
  }

  public void hitByPlayer(boolean crit) {
    if (invulnTimer > 0)
      return;

    if (this.state == STATE_DEAD || this.state == STATE_DYING || this.state == STATE_SKILL || life <= 0) {
      return;
    }

    // Damage is game.player.attack plus or minus a fifth, using integer division. An attack of 50
    // gives bounds 40 and 60. Below 10 there is no spread; a crit doubles the roll.
    int dealt = game.randomRange(game.player.attack - game.player.attack / 10 * 2,
        game.player.attack + game.player.attack / 10 * 2);

    if (crit)
      dealt += dealt;
    if (dealt < 1)
      dealt = 1;

    game.queueEffect(this.x, this.y - this.height, (byte) 5, 0, 0, dealt);

    if (this.invulnTimer == 0) {
      this.life -= dealt;
      this.invulnTimer = 6;

      if (this.life <= 0) {
        this.setState(STATE_DYING);
        if (game.player.energy < game.player.maxEnergy)
          game.player.energy++;
      } else {
        // State 7 targets never flinch. A hit while the player shows frame 31, the final frames of
        // the melee combo, knocks the target back with state 40, except the floating types 4 and 5,
        // which have no state 40. Type 4 takes no hurt state.
        if (this.state != STATE_ATTACK) {
          if (game.player.frameIndex == 31 && this.actorType != 4 && this.actorType != 5)
            this.setState(STATE_KNOCKBACK);
          else if (this.actorType != 4)
            this.setState(STATE_HURT);
        }
        game.queueEffect(
            this.x + (this.facingLeft ? 7 : 10),
            this.y - 7, (byte) 4, this.facingLeft ? 1 : 0, 0, 0);

      }
    }
  }

  public void onFlag(boolean flag) {
  }

  public void onStop() {
  }

  /**
   * For every type except 0, entering state 103 gives game.player one point of energy and one
   * of life, each capped at maxEnergy and maxLife.
   */
  public void setState(byte newState) {
    if (this.actorType != 0) {
      if (newState == STATE_DYING) {
        if (game.player.energy < game.player.maxEnergy)
          game.player.energy++;
        if (game.player.life < game.player.maxLife)
          game.player.life++;
      }
    }

    // Dropping to idle while a direction key is still held becomes a run instead, facing the way
    // heldFacingLeft recorded at the last press.
    if (newState == STATE_IDLE && this.state != STATE_RUN && this.directionHeld) {
      this.facingLeft = this.heldFacingLeft;
      this.pendingState = STATE_RUN;
      this.stateTicks = 0;
      return;
    }

    this.stateTicks = 0;
    this.pendingState = newState;
  }

  /**
   * Adds this sprite's experience to receiver. Once the total reaches levelUpExperience, layer
   * goes up, life and energy refill, and experience restarts at 0, dropping any excess. With
   * levelUpExperience 45, 40 + 10 levels up and the extra 5 is lost.
   */
  public void giveExperience(Player2 receiver) {
    receiver.experience += this.experience;
    if (receiver.experience >= receiver.levelUpExperience) {
      receiver.layer++;
      receiver.experience = 0;
      receiver.life = receiver.maxLife;
      receiver.energy = receiver.maxEnergy;
    }
  }

  /**
   * Runs on landing or slope contact, and only in states 5, 3 and 101. With dieOnLanding the
   * sprite goes straight to 103 with life 0. Otherwise it plays landing state 4, which returns
   * to run if a direction is held or to idle if not.
   */
  private void land() {
    if (this.state == STATE_DROP || this.state == STATE_FALL || this.state == STATE_HURT) {
      if (this.dieOnLanding) {
        this.setState(STATE_DYING);
        this.life = 0;
      } else {
        this.frameIndex = 18;
        this.setState(STATE_LAND);
      }
    }
  }

  public void onReset() {
  }

  public void onKeyPressed(int key) {
    if (this.dead)
      return;
    if (game.paused)
      return;
    // Each arrow or select key and its digit character share a case, so both lead to the same action.
    switch (key) {

      // From idle or run this starts the melee combo with a length of 8 frames. Each further press
      // during the combo extends it to 13, 21, then 24. In a jump or fall it starts state 8
      // instead.
      case GameCanvas.KEY_SELECT:
      case '5':
        if (this.state == STATE_IDLE || this.state == STATE_RUN) {
          this.setState(STATE_ATTACK);
          this.comboLength = 8;
        } else if (this.state == STATE_ATTACK && this.comboLength == 8) {
          this.comboLength = 13;
        } else if (this.state == STATE_ATTACK && this.comboLength == 13) {
          this.comboLength = 21;
        } else if (this.state == STATE_ATTACK && this.comboLength == 21) {
          this.comboLength = 24;
        } else if (this.state == STATE_FALL || this.state == STATE_JUMP) {
          this.setState(STATE_AIR_ATTACK);
        }
        break;

      // pressedKeys slot 1 remembers this key so its release can be matched. swimDirection 1 is only read
      // while swimming; on land, run direction comes from facingLeft.
      case GameCanvas.KEY_RIGHT:
      case '6':
        pressedKeys[1] = key;
        this.directionHeld = true;
        this.heldFacingLeft = false;
        if (this.state == STATE_IDLE) {
          this.facingLeft = false;
          this.setState(STATE_RUN);
          this.swimDirection = 1;
        } else if (this.state == STATE_JUMP || this.state == STATE_FALL || this.state == STATE_DROP || this.state == STATE_LAND) {
          this.facingLeft = false;
          this.moveInAir = true;
        }
        break;

      case GameCanvas.KEY_LEFT:
      case '4':
        pressedKeys[0] = key;
        this.directionHeld = true;
        this.heldFacingLeft = true;
        if (this.state == STATE_IDLE) {
          if (!this.swimming)
            this.facingLeft = true;
          this.setState(STATE_RUN);
          this.swimDirection = 0;
        } else if (this.state == STATE_JUMP || this.state == STATE_FALL || this.state == STATE_DROP || this.state == STATE_LAND) {
          this.facingLeft = true;
          this.moveInAir = true;
        }
        break;

      case GameCanvas.KEY_DOWN:
      case '8':
        // While swimming this moves down with swimDirection 3; on land it starts state 6.
        if (this.state == STATE_IDLE) {
          if (this.swimming) {
            this.setState(STATE_RUN);
            this.swimDirection = 3;
          } else {
            this.setState(STATE_CROUCH);
          }
        }
        break;

      case GameCanvas.KEY_UP:
      case '2':
        // Jumping from a run keeps the 7-pixel horizontal step, while jumping from idle rises
        // straight up. While swimming, this key moves up with swimDirection 2.
        if (this.state == STATE_IDLE || this.state == STATE_RUN) {
          if (this.swimming) {
            this.setState(STATE_RUN);
            this.swimDirection = 2;
            return;
          }
          if (this.state == STATE_RUN) {
            this.moveInAir = true;
          } else {
            this.moveInAir = false;
          }
          this.setState(STATE_JUMP);
          return;
        }
        break;

      case '1':
        if (this.state == STATE_IDLE || this.state == STATE_RUN) {
          this.moveInAir = true;
          this.facingLeft = true;
          this.setState(STATE_JUMP);
          return;
        }
        break;
      case '3':
        if (this.state == STATE_IDLE || this.state == STATE_RUN) {
          this.moveInAir = true;
          this.facingLeft = false;
          this.setState(STATE_JUMP);
          return;
        }
        break;

      case '*':
        System.out.println(GameMain.stage + "   " + GameMain.player.x + "   " + GameMain.player.y);
        break;

      // Energy costs 100 for variant 0 here, 200 for key 9.
      case '7':
        if (this.state == STATE_IDLE || this.state == STATE_RUN) {
          if (this.energy >= 100) {
            this.skillVariant = 0;
            this.setState(STATE_SKILL);
            this.energy -= 100;
          }
        }
        break;

      case '9':
        if (this.state == STATE_IDLE || this.state == STATE_RUN) {
          if (this.energy >= 200) {
            switch (this.index) {
              case 0:
                this.skillVariant = 1;
                this.setState(STATE_SKILL);
                break;
            }
            this.energy -= 200;
          }
        }
        break;
    }
  }

  /**
   * Releasing a tracked direction clears directionHeld and moveInAir. A run or state 6 then drops to
   * idle, and the one-pixel moveBy runs the ground checks at once.
   */
  public void onKeyReleased(int key) {
    if (game.paused) {
      return;
    }
    if (this.pressedKeys[2] == key) {
      this.pressedKeys[2] = -999;
      return;
    }

    if (this.pressedKeys[0] == key) {
      this.directionHeld = false;
      this.pressedKeys[0] = -999;
      this.moveInAir = false;
    }

    if (this.pressedKeys[1] == key) {
      this.directionHeld = false;
      this.pressedKeys[1] = -999;
      this.moveInAir = false;
    }

    if (this.state == STATE_RUN || this.pendingState == STATE_RUN || this.state == 100 || this.state == STATE_CROUCH) {
      this.setState(STATE_IDLE);
      moveBy(0, 1);
    }
  }

  /**
   * Patrol and strike logic for state 1, and the pause in state 42. It stops once life is 0 or
   * below. chaserCenter and targetCenter are the horizontal centres of chaser and target.
   */
  public void patrolAi(Sprite chaser, Sprite target, int range) {
    if (life <= 0)
      return;

    int chaserCenter = chaser.x + (chaser.width / 2);
    int targetCenter = target.x + (target.width / 2);

    switch (chaser.state) {
      case STATE_RUN:
        // Every 20 ticks there is a 50% chance to pause in state 42. The reset also keeps the
        // state 1 animation counter below 20.
        if (++stateTicks == 20) {
          stateTicks = 0;
          if (game.chance(50))
            setState(STATE_PAUSE);
        }

        // The target must be inside the patrol band, from spawnX - patrolWidth to spawnX + patrolWidth + 30,
        // within 30 pixels vertically, and the chaser must be armed. A strike goes through state
        // 43, which leads into the state 7 attack, and disarms until the patrol sets armed again.
        if (targetCenter <= chaser.spawnX + chaser.patrolWidth + 30 && targetCenter >= chaser.spawnX - chaser.patrolWidth
            && Math.abs(target.y - chaser.y) < 30 && armed) {
          if (Math.abs(chaserCenter - targetCenter) < range) {
            if (chaserCenter > targetCenter) {
              facingLeft = true;
              setState(STATE_WIND_UP);
              armed = false;
              return;
            } else if (chaserCenter < targetCenter) {
              facingLeft = false;
              armed = false;
              setState(STATE_WIND_UP);
              return;
            }
          }
        }

        // Patrol turns at spawnX and at spawnX + patrolWidth, stepping patrolStep pixels per tick.
        if (chaser.facingLeft) {
          if (chaserCenter < spawnX) {
            chaser.facingLeft = false;
            armed = true;
          } else {
            tryMove(-chaser.patrolStep, 1);
          }
        } else {
          armed = true;
          if (chaserCenter > spawnX + patrolWidth) {
            chaser.facingLeft = true;
          } else {
            tryMove(chaser.patrolStep, 1);
          }
        }
        break;

      // The pause lasts pauseLength ticks, rerolled between 15 and 25. It ends with a 50% chance
      // of turning around.
      case STATE_PAUSE:
        if (++stateTicks == pauseLength) {
          setState(STATE_RUN);
          if (game.chance(50)) {
            facingLeft = !facingLeft;
          }
          pauseLength = game.randomRange(15, 25);
        }
        break;
    }
  }

  /**
   * Chooses attackMode for updateBoss1: 3 for close range under 50, 1 for the lunge when the
   * probe 100 pixels out is clear (the lunge also ends 100 pixels away), and 2 within 120 at 60%
   * otherwise.
   */
  public void boss1Ai(Sprite chaser, Sprite target, int restTicks) {
    if (life <= 0)
      return;

    int chaserCenter = chaser.x + (chaser.width / 2);
    int targetCenter = target.x + (target.width / 2);

    switch (chaser.state) {
      case STATE_RUN:
        ticksSinceAttack++;
        attackMode = 0;
        if (++stateTicks == 20) {
          stateTicks = 0;
          if (game.chance(50))
            setState(STATE_PAUSE);
        }

        if (targetCenter <= chaser.spawnX + chaser.patrolWidth + 30 && targetCenter >= chaser.spawnX - chaser.patrolWidth
            && Math.abs(target.y - chaser.y) < 30 && armed) {
          if (Math.abs(chaserCenter - targetCenter) < 50 && game.chance(100)) {
            ticksSinceAttack = 0;
            attackMode = 3;
            if (chaserCenter > targetCenter) {
              facingLeft = true;
              setState(STATE_WIND_UP);
              armed = false;
              return;
            } else if (chaserCenter < targetCenter) {
              facingLeft = false;
              armed = false;
              setState(STATE_WIND_UP);
              return;
            }
          } else {
            // a pit or slope tile 100 pixels away blocks the long attack. The probe is on the
            // target's side; a target to the left is probed only within 80 pixels, at 80%.
            boolean blocked = true;
            if (Math.abs(chaserCenter - targetCenter) < 80 && game.chance(80) && chaserCenter > targetCenter) {
              blocked = game.viewport.canFallThrough(chaserCenter - 100, y)
                  || game.viewport.isRisingSlopeAt(chaserCenter - 100, y);
            } else if (chaserCenter < targetCenter) {
              blocked = game.viewport.canFallThrough(chaserCenter + 100, y)
                  || game.viewport.isFallingSlopeAt(chaserCenter + 100, y);
            }
            if (!blocked) {
              ticksSinceAttack = 0;
              attackMode = 1;
              if (chaserCenter > targetCenter) {
                facingLeft = true;
                setState(STATE_WIND_UP);
                armed = false;
                return;
              } else if (chaserCenter < targetCenter) {
                facingLeft = false;
                armed = false;
                setState(STATE_WIND_UP);
                return;
              }
            } else {
              if (Math.abs(chaserCenter - targetCenter) < 120 && game.chance(60)) {
                ticksSinceAttack = 0;
                attackMode = 2;
                if (chaserCenter > targetCenter) {
                  facingLeft = true;
                  setState(STATE_WIND_UP);
                  armed = false;
                  return;
                } else if (chaserCenter < targetCenter) {
                  facingLeft = false;
                  armed = false;
                  setState(STATE_WIND_UP);
                  return;
                }
              }
            }
          }
        }

        // ticksSinceAttack counts ticks since the last strike. Patrol steps resume only after restTicks
        // ticks.
        if (ticksSinceAttack >= restTicks) {
          if (chaser.facingLeft) {
            if (chaserCenter < spawnX) {
              chaser.facingLeft = false;
              armed = true;
            } else {
              tryMove(-chaser.patrolStep, 1);
            }
          } else {
            armed = true;
            if (chaserCenter > spawnX + patrolWidth) {
              chaser.facingLeft = true;
            } else {
              tryMove(chaser.patrolStep, 1);
            }
          }
        }
        break;

      case STATE_PAUSE:
        if (++stateTicks == pauseLength) {
          setState(STATE_RUN);
          if (game.chance(50)) {
            facingLeft = !facingLeft;
          }
          pauseLength = game.randomRange(15, 25);
        }
        break;
    }
  }

  /**
   * Chooses attackMode for updateBoss2: 1 within 70 at 90%, and 2 when the probe 100 pixels out
   * is clear. Mode 2 commits a 60-pixel move and fires a shot at the end.
   */
  public void boss2Ai(Sprite chaser, Sprite target, int restTicks) {
    if (life <= 0)
      return;

    int chaserCenter = chaser.x + (chaser.width / 2);
    int targetCenter = target.x + (target.width / 2);

    switch (chaser.state) {
      case STATE_RUN:
        ticksSinceAttack++;
        attackMode = 0;
        if (++stateTicks == 20) {
          stateTicks = 0;
          if (game.chance(50))
            setState(STATE_PAUSE);
        }

        if (targetCenter <= chaser.spawnX + chaser.patrolWidth + 30 && targetCenter >= chaser.spawnX - chaser.patrolWidth
            && Math.abs(target.y - chaser.y) < 30 && armed) {
          if (Math.abs(chaserCenter - targetCenter) < 70 && game.chance(90)) {
            ticksSinceAttack = 0;
            attackMode = 1;
            if (chaserCenter > targetCenter) {
              facingLeft = true;
              setState(STATE_WIND_UP);
              armed = false;
              return;
            } else if (chaserCenter < targetCenter) {
              facingLeft = false;
              armed = false;
              setState(STATE_WIND_UP);
              return;
            }
          } else {
            // a pit or slope tile 100 pixels away blocks the long attack. The probe is on the
            // target's side; a target to the left is probed only within 120 pixels, at 90%.
            boolean blocked = true;
            if (Math.abs(chaserCenter - targetCenter) < 120 && game.chance(90) && chaserCenter > targetCenter) {
              blocked = game.viewport.canFallThrough(chaserCenter - 100, y)
                  || game.viewport.isRisingSlopeAt(chaserCenter - 100, y);
            } else if (chaserCenter < targetCenter) {
              blocked = game.viewport.canFallThrough(chaserCenter + 100, y)
                  || game.viewport.isFallingSlopeAt(chaserCenter + 100, y);
            }
            if (!blocked) {
              ticksSinceAttack = 0;
              attackMode = 2;
              if (chaserCenter > targetCenter) {
                facingLeft = true;
                setState(STATE_WIND_UP);
                armed = false;
                return;
              } else if (chaserCenter < targetCenter) {
                facingLeft = false;
                armed = false;
                setState(STATE_WIND_UP);
                return;
              }
            }
          }
        }

        if (ticksSinceAttack >= restTicks) {
          if (chaser.facingLeft) {
            if (chaserCenter < spawnX) {
              chaser.facingLeft = false;
              armed = true;
            } else {
              tryMove(-chaser.patrolStep, 1);
            }
          } else {
            armed = true;
            if (chaserCenter > spawnX + patrolWidth) {
              chaser.facingLeft = true;
            } else {
              tryMove(chaser.patrolStep, 1);
            }
          }
        }
        break;

      case STATE_PAUSE:
        if (++stateTicks == pauseLength) {
          setState(STATE_RUN);
          if (game.chance(50)) {
            facingLeft = !facingLeft;
          }
          pauseLength = game.randomRange(15, 25);
        }
        break;
    }
  }
}
