/**
 * One class serves the player (dirType 0, driven by keys) and each enemy type (other dirType
 * values, driven by AI against GameMain.player). posY is the horizontal coordinate and posX the
 * vertical one. visible is the facing flag: true moves toward smaller posY. kind is the current
 * state, lifetime counts ticks within it, and frame2 indexes the frame tables.
 */
public final class Player2 extends Sprite {
  public static final byte STATE_IDLE = 0, STATE_RUN = 1, STATE_JUMP = 2, STATE_FALL = 3, STATE_HURT = 4, STATE_KNOCKED = 5, STATE_ATTACK = 6, STATE_SPECIAL = 8, STATE_CHARGE = 9, STATE_SLIDE = 7, STATE_STUNNED = 14, STATE_FLEE = 10;
  public static boolean animating = false;
  boolean keepFacing = true;
  boolean swimming, armed, dead = false, hitWall = false, hasExtraLife = false, pendingReset, savedFacing, jumpHeld;
  byte attackVariant;
  public byte pendingState;
  byte invulnTimer, frame2, wallSide = 0, comboStage;
  int retargetTimer = 20, ticks = 0, lastKey = -1, savedX, savedY, attackMode;
  /**
   * Static, so each constructor call rebinds it for every instance.
   */
  public static GameMain game;
  public boolean hasTarget = false, frozen = false, hidden = false, enabled = true;
  public int targetId = -1;
  /**
   * Slots hold the held left key, the held right key and one spare; -999 marks an empty slot.
   */
  int[] pressedKeys = { -999, -999, -999 };
  int idleCounter;

  public Player2(GameMain main) {
    game = main;
  }

  /**
   * Types not listed keep their current posY and posX. targetX and attackDelay refill to targetY
   * and radius either way.
   */
  public void setLevelType(int type) {
    this.pendingState = Player2.STATE_IDLE;
    this.kind = 0;
    this.lifetime = 0;
    this.invulnTimer = 0;
    this.hasExtraLife = false;
    this.jumpHeld = false;
    this.dirType = (byte) 0;

    switch (type) {
      case 0:
        this.posY = 10;
        this.posX = 287;
        break;
      case 1:
        this.posY = 10;
        this.posX = 287;
        break;
      case 2:
        this.posY = 10;
        this.posX = 287;
        break;
      case 3:
        this.posY = 10;
        this.posX = 287;
        break;
      case 4:
        this.posY = 10;
        this.posX = 359;
        break;
      case 5:
        this.posY = 10;
        this.posX = 383;
        break;
      case 6:
        this.posY = 10;
        this.posX = 335;
        break;
      case 7:
        this.posY = 10;
        this.posX = 359;
        break;
      case 8:
        this.posY = 10;
        this.posX = 311;
        break;
      case 9:
        this.posY = 10;
        this.posX = 311 - 24;
        break;
      case 10:
        this.posY = 10;
        this.posX = 287;
        break;
      case 11:
        this.posY = 10;
        this.posX = 311;
        break;
      case 23:
        this.posY = 10;
        this.posX = 311;
        break;
      case 24:
        this.posY = 10;
        this.posX = 311;
        break;
      case 25:
        this.posY = 10;
        this.posX = 311;
        break;
    }
    switch (type) {
      case 0:
        this.targetX = this.targetY;
        this.attackDelay = this.radius;
        break;
      case 1:
        this.targetX = this.targetY;
        this.attackDelay = this.radius;
        break;
    }

    this.targetX = this.targetY;
    this.attackDelay = this.radius;

    this.tileY = this.posX;
    this.dead = false;
    this.hp = this.posY;
    this.frame = this.posX + 10;
  }

  /**
   * Row layout: [0] posY, [1] posX, [2] dirType, [3] facing (nonzero sets visible), [4] tileZ, the
   * patrol width measured from spawn column tileX, [5] layer. group 2 becomes the patrol step.
   */
  public void loadFromData(short[] data) {
    this.retargetTimer = game.randomRange(15, 25);
    this.hp = this.posY = data[0];
    this.frame = this.posX = data[1];
    this.dirType = (byte) data[2];
    if (data[3] == 0) {
      this.visible = false;
    } else {
      this.visible = true;
    }

    this.group = 2;
    this.tileZ = data[4];
    if (this.dirType == 4) {
      this.setState(STATE_SLIDE);
    } else {
      this.kind = 1;
      this.setState(STATE_RUN);
    }

    this.tileX = (short) this.posY;
    this.tileY = (short) this.posX;
    this.layer = data[5];

    // For stages below 20, stage 6 gives targetY 800 and rotation 260. Stages 20 to 22 and above
    // 25 keep whatever values the fields already held.
    if (GameMain.stage < 20) {
      this.targetY = 500 + GameMain.stage * 50;
      this.rotation = 200 + GameMain.stage * 10;
    } else if (GameMain.stage == 23) {
      this.targetY = 700;
      this.rotation = 240;
    } else if (GameMain.stage == 24) {
      this.targetY = 900;
      this.rotation = 280;
    } else if (GameMain.stage == 25) {
      this.targetY = 1050;
      this.rotation = 310;
    }

    // Per-type scaling applies after the stage values. Type 4 halves both, and type 6 at stage 6
    // reaches 4000. targetX then starts full.
    if (this.dirType == 4) {
      this.targetY /= 2;
      this.rotation /= 2;
    }
    if (this.dirType == 6)
      this.targetY *= 5;
    if (this.dirType == 8)
      this.targetY *= 3;
    if (this.dirType == 9)
      this.targetY *= 3;
    this.targetX = this.targetY;
    this.jumpHeld = false;

    game.loadStageAssets(this.dirType);

  }

  /**
   * Stats grow with level. Level 3 gives targetY and radius 120, rotation 18, animFrame 15,
   * cooldown 80, level 15, and startY 5 * 3 * 3 = 45.
   */
  public void setDifficulty(int level) {
    this.targetY = 60 + level * 20;
    this.radius = 60 + level * 20;
    this.rotation = level * 6;
    this.animFrame = level * 5;
    this.cooldown = 20 + level * 20;
    this.level = level * 5;
    this.startY = 5 * level * level;
  }

  /**
   * dirType 0 keeps updating and drawing while paused; every other type returns here. Exceptions
   * from the table lookups are caught and logged with type and frame index, and drawing continues.
   */
  public void update() {
    if (this.dirType == 0) {
    } else if (game.paused)
      return;

    try {
      runTypeState();
    } catch (Exception e) {
      System.out.println("type=" + this.dirType + "  curIndex=" + this.frame2);
    }

    // While an enemy has invulnTimer above zero, its bar is drawn at a fixed spot 40 pixels in
    // from the right of a 240-wide view.
    if (this.invulnTimer > 0 && this.dirType != 0) {
      drawHud(TileMap.scrollX + 240 - 40, TileMap.scrollY);
    }

    // States 104 and 105 draw no body. 104 only shows the icon for targetId when hasTarget is set.
    if (this.kind == 104) {
      if (this.hasTarget && this.targetId >= 0) {
        game.canvas.drawHudIcon(this.targetId, this.posY, this.posX);
      }
      return;
    }
    if (this.kind == 105)
      return;

    switch (this.dirType) {
      case 0:
        // Skipping even ticks of invulnTimer makes the player blink while immune.
        if (this.invulnTimer > 0 && this.invulnTimer % 2 == 0) {
          return;
        }
        // frame2 selects the table by range: below 44 uses roleFrames; 44 to 55 uses role2Frames,
        // so 50 maps to entry 6; 56 to 59 uses labelFrames; 60 and above uses one fixed sprite.
        if (this.frame2 < 44) {
          SpriteRenderer.addFrames(
              (byte) 44,
              this.hp
                  + (this.visible ? -this.timer : -this.state),
              this.frame + 10, this.visible, GameMain.roleClips,
              GameMain.roleFrames[this.frame2], 20);
        } else if (this.frame2 < 56) {
          SpriteRenderer.addSpriteBytes(
              45,
              this.hp
                  + (this.visible ? -this.timer : -this.state),
              this.frame + 10,
              GameMain.role2Clips[this.frame2 - 44], 36,
              this.visible ? (byte) 1 : (byte) 0, 20);
        } else if (this.frame2 < 60) {
          SpriteRenderer.addSpriteBytes(
              46,
              this.hp
                  + (this.visible ? -this.timer : -this.state),
              this.frame + 10,
              GameMain.menuLayout[this.frame2 - 56], 36,
              this.visible ? (byte) 1 : (byte) 0, 20);
        } else {
          SpriteRenderer
              .addImage(
                  47,
                  this.hp
                      + (this.visible ? -this.timer
                      : -this.state),
                  this.frame + 10, 36,
                  this.visible ? (byte) 1 : (byte) 0, 20);
        }
        break;
      case 1:
        SpriteRenderer.addFrames((byte) 25, this.hp
            + (this.visible ? -this.timer : -this.state),
            this.frame + 10, !this.visible, GameMain.xiaochouClips,
            GameMain.xiaochouFrames[this.frame2], 20);
        break;
      case 2:
        SpriteRenderer.addFrames((byte) 26, this.hp
            + (this.visible ? -this.state : -this.timer),
            this.frame + 10, !this.visible, GameMain.zhuyaoClips,
            GameMain.zhuyaoFrames[this.frame2], 20);
        break;
      case 3:
        SpriteRenderer.addFrames((byte) 27, this.hp
            + (this.visible ? -this.state : -this.timer),
            this.frame + 10, !this.visible, GameMain.dogClips,
            GameMain.dogFrames[this.frame2], 20);
        break;
      case 4:

        SpriteRenderer.addSpriteBytes(9, this.hp, this.frame + 10,
            GameMain.iconRects[this.frame2], 36,
            !this.visible ? (byte) 0 : (byte) 1, 20);
        break;

      case 5:

        if (this.frame2 < 12) {
          SpriteRenderer.addSpriteBytes(37, this.hp, this.frame + 10,
              GameMain.bossLayout[this.frame2], 36,
              !this.visible ? (byte) 0 : (byte) 1, 20);
        }
        break;

      case 6:
        if (this.attackMode == 1) {
          this.attackGrid = new byte[][] { { 1, 1, 0, 0, 0 }, { 1, 1, 1, 0, 0 }, { 1, 1, 1, 1, 2 }, { 1, 1, 1, 1, 2 },
              { 0, 1, 1, 1, 2 }, { 0, 0, 1, 1, 2 }, { 0, 0, 0, 1, 2 } };

          // Frames 90 to 96 appear only in the mode 1 attack sequence. Each selects one of the
          // seven grid rows.
          if (this.frame2 < 90) {
            SpriteRenderer.addFrames((byte) 11,
                this.hp + (this.visible ? -this.state : -this.timer),
                this.frame + 10, this.visible, GameMain.boss1Clips,
                GameMain.boss1Frames[this.frame2], 20);
          } else {
            for (int i = 0; i < this.attackGrid[0].length; i++) {
              int i1 = this.frame2 % 90;
              if (this.attackGrid[i1][i] > 0) {
                // each grid column is drawn 15 pixels further along the facing direction
                SpriteRenderer.addFrames(
                    (byte) 11,
                    this.hp
                        + (this.visible ? -this.state
                        : -this.timer)
                        + (this.visible ? -i * 15 : i * 15),
                    this.frame + 10,
                    this.visible,
                    GameMain.boss1Clips,
                    GameMain.boss1Frames[this.attackGrid[i1][i] + 8], 19);
              }
            }
            break;
          }
        } else {
          SpriteRenderer.addFrames((byte) 11, this.hp, this.frame + 10,
              this.visible, GameMain.boss1Clips,
              GameMain.boss1Frames[this.frame2], 19);
        }
        break;
      case 8:
        if (this.frame2 >= 0)
          SpriteRenderer.addFrames((byte) 59, this.hp, this.frame + 10,
              this.visible, GameMain.boss2Clips,
              GameMain.boss2Frames[this.frame2], 19);
        break;
      case 9:
        SpriteRenderer.addFrames((byte) 62, this.hp, this.frame + 10,
            !this.visible, GameMain.boss3Clips,
            GameMain.boss3Frames[this.frame2], 19);
        break;
    }
  }

  public void onStart() {
  }

  /**
   * A 40-pixel base bar with a fill of 40 * targetX / targetY on top. targetX 300 of 1200 fills 10
   * pixels.
   */
  public void drawHud(int drawX, int drawY) {
    SpriteRenderer.addFilledShape((byte) 1, drawX, drawY, 40, 5, true, 20, 0xe60e28, 1000);
    SpriteRenderer.addFilledShape((byte) 1, drawX, drawY, 40 * this.targetX / this.targetY, 5, true, 20,
        0xf7e908, 1001);
  }

  /**
   * Refreshes the collision box for the current frame2. Types 0 to 3 also load state and timer,
   * which are subtracted from hp when drawing, one or the other depending on facing.
   */
  public void runTypeState() {
    switch (this.dirType) {
      case 0:
        loadStats();
        break;
      case 1:
        loadStatsAlt();
        break;
      case 2:
        loadHitBoxB();
        break;
      case 3:
        loadHitBoxA();
        break;
      case 4:
        loadSizeA();
        break;
      case 5:
        loadSizeB();
        break;
      case 6:
        setFixedBox();
        break;
      case 8:
        loadSizeC();
        break;
      case 9:
        setLargeBox();
        break;
    }
  }

  public void loadStats() {
    this.state = GameMain.monsterDefs[this.frame2][0];
    this.timer = GameMain.monsterDefs[this.frame2][1];
    this.damage = GameMain.monsterDefs[this.frame2][2];
    this.stateTime = GameMain.monsterDefs[this.frame2][3];
    this.width = 20;
    this.height = 34;
  }

  public void loadStatsAlt() {
    this.state = GameMain.xiaochouStats[this.frame2][1];
    this.timer = GameMain.xiaochouStats[this.frame2][0];
    this.width = 15;
    this.height = 34;
  }

  public void loadSizeA() {
    this.width = GameMain.iconRects[this.frame2][2];
    this.height = GameMain.iconRects[this.frame2][3];
  }

  public void loadSizeB() {
    this.width = GameMain.bossLayout[this.frame2][2];
    this.height = GameMain.bossLayout[this.frame2][3];
  }

  public void loadHitBoxA() {
    this.state = GameMain.dogStats[this.frame2][0];
    this.timer = GameMain.dogStats[this.frame2][1];
    this.width = 35;
    this.height = 23;
  }

  public void loadHitBoxB() {
    this.state = GameMain.zhuyaoStats[this.frame2][0];
    this.timer = GameMain.zhuyaoStats[this.frame2][1];
    this.width = 22;
    this.height = 39;
  }

  public void setFixedBox() {
    this.width = 40;
    this.height = 39;
  }

  public void loadSizeC() {
    this.width = GameMain.boss2Stats[this.frame2][0];
    this.height = GameMain.boss2Stats[this.frame2][1];
  }

  public void setLargeBox() {
    this.width = 81;
    this.height = 82;
  }

  byte[] yOffsets = null, xOffsets = null, frameSequence = null;
  byte[][] attackGrid = null;

  /**
   * hp and frame are rebuilt every tick as draw coordinates. They are zeroed here, set to
   * per-frame offsets by the state code, then shifted by posY and posX at the end. setState only
   * stores pendingState; the new state starts on the next tick with lifetime 0.
   */
  public void tick() {
    this.yOffsets = null;
    this.xOffsets = null;
    this.frameSequence = null;
    this.hp = this.frame = 0;
    if (this.pendingState != this.kind) {
      this.lifetime = 0;
      this.kind = this.pendingState;
    }
    if (invulnTimer > 0) {
      invulnTimer--;
    }

    // Types 1, 2, 3 and 9 use chaseAi with ranges 30, 40, 80 and 100. Type 6 uses attackAi and
    // type 8 uses lungeAi, both with an idle range of 10.
    switch (this.dirType) {
      case 0:
        updateAnimation();
        break;

      case 1:
        updateFlying();
        chaseAi(this, GameMain.player, 30);
        break;

      case 2:
        updateSliding();
        chaseAi(this, GameMain.player, 40);
        break;

      case 3:
        updateJumping();
        chaseAi(this, GameMain.player, 80);
        break;

      case 4:
        updateFollowing();
        break;

      case 5:
        updatePatrol();
        break;

      case 6:
        updateAttacking();
        attackAi(this, GameMain.player, 10);
        break;

      case 8:
        updateSpecial();
        lungeAi(this, GameMain.player, 10);
        break;

      case 9:
        updateCharging();
        chaseAi(this, GameMain.player, 100);
        break;

    }
    this.hp += this.posY;
    this.frame += this.posX;
  }

  public void updateAnimation() {
    if (this.kind != 103) {
      if (this.targetX <= 0) {
        this.dead = true;
        this.targetX = 0;
        this.setState((byte) 103);
      }
      // Dropping below the map ends play. With mapSize[1] of 10, posX past 280 switches the game
      // state to 12.
      if (this.posX > 40 + GameMain.viewport.mapSize[1] * 24) {
        this.dead = true;
        this.targetX = 0;
        game.canvas.setState((byte) 12);
      }
    }
    switch (this.kind) {

      // Even idle calls moveBy, 5 pixels down on land, so ground loss is noticed and the swim
      // clamp still applies.
      case 0:
        Player2.animating = false;
        this.frameSequence = new byte[] { 0, 0, 1, 1, 2, 2, 3, 3 };
        this.frame2 = this.frameSequence[this.lifetime];
        Player2.animating = false;
        if (this.swimming)
          moveBy(0, 0);
        else
          moveBy(0, 5);

        if (++this.lifetime == this.frameSequence.length)
          this.lifetime = 0;
        break;

      case 1:
        if (this.swimming) {

          this.frameSequence = new byte[] { 0, 0, 1, 1, 0, 0, 2, 2 };
          this.frame2 = this.frameSequence[this.lifetime];

          switch (this.speed) {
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

          if (++this.lifetime >= this.frameSequence.length)
            this.lifetime = 0;
          return;
        }
        this.frameSequence = new byte[] { 4, 5, 6, 7, 8, 9 };
        this.frame2 = this.frameSequence[this.lifetime];
        this.xOffsets = new byte[] { 0, 2, 2, 0, 2, 2 };

        if (this.visible)
          moveBy(-7, 10);
        else
          moveBy(7, 10);
        this.frame += this.xOffsets[this.lifetime];

        if (++this.lifetime >= this.frameSequence.length)
          this.lifetime = 0;
        break;

      case 2:
        this.frameSequence = new byte[] { 10, 11, 12, 13, 14, 15 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (this.lifetime == 1)
          game.queueEffect(
              this.posY + this.width / 2,
              this.posX + 10, (byte) 1, 0, 0, 0);
        if (this.visible)
          moveBy(keepFacing ? -7 : 0,
              this.lifetime == 0 ? -1 : -14);
        else
          moveBy(keepFacing ? 7 : 0,
              this.lifetime == 0 ? -1 : -14);

        if (++this.lifetime >= this.frameSequence.length)
          this.setState(STATE_FALL);
        break;

      // State 3 has no frame limit. It ends only when moveBy finds ground and checkDeath switches
      // to state 4, so lifetime keeps counting until then.
      case 3:
        if (this.lifetime == 0)
          this.frame2 = 16;
        else
          this.frame2 = 17;

        if (this.visible)
          moveBy(keepFacing ? -7 : 0,
              this.lifetime == 0 ? 0 : 14);
        else
          moveBy(keepFacing ? 7 : 0,
              this.lifetime == 0 ? 0 : 14);

        this.lifetime++;
        break;

      case 4:
        this.frameSequence = new byte[] { 18, 19 };
        this.frame2 = this.frameSequence[this.lifetime];

        if (++this.lifetime >= this.frameSequence.length)
          if (this.jumpHeld)
            this.setState(STATE_RUN);
          else
            this.setState(STATE_IDLE);

        game.queueEffect(
            this.posY + (this.visible ? -12 : -12),
            this.posX, (byte) 2, 0, 0, 0);
        game.queueEffect(
            this.posY + (this.visible ? 20 : 15),
            this.posX, (byte) 2, 1, 0, 0);

        break;

      case 5:
        this.frame2 = 17;
        moveBy(0, 10);
        break;

      case 6:
        this.frame2 = 10;
        break;

      // The combo stops when lifetime reaches comboStage. 24 exceeds the 22 frames, so after the
      // last press the length check ends it.
      case 7:
        this.frameSequence = new byte[] { 24, 25, 26, 25, 26, 25, 26, 27, 28, 29, 30, 31, 31, 31, 30, 29, 28, 29, 30,
            31, 31, 31 };
        this.frame2 = this.frameSequence[this.lifetime];
        this.lifetime++;
        if (this.lifetime == this.comboStage)
          this.setState(STATE_IDLE);

        if (this.frame2 == 31)
          moveBy(this.visible ? -2 : 2, 1);
        if (this.lifetime == this.frameSequence.length)
          this.setState(STATE_IDLE);
        moveBy(0, 1);
        break;

      case 8:
        this.frameSequence = new byte[] { 32, 32, 33, 34, 35, 36 };
        this.xOffsets = new byte[] { 0, 0, 1, 2, 6, 4 };
        this.frame += this.xOffsets[this.lifetime];
        if (this.lifetime == 0)
          moveBy(this.visible ? -10 : 10, 0);
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length) {
          moveBy(this.visible ? -10 : 10, 0);
          this.setState(STATE_KNOCKED);
        }
        break;
      case 9:
        int variant = this.attackVariant % 2;
        if (variant == 0) {
          this.frameSequence = new byte[] { 44, 45, 46, 46, 47, 48, 47, 48, 47, 48, 47, 48, 47, 48, 49, 50, 49, 49, 50,
              50, 49, 49, 50, 50, 50, 50 };
          if (this.lifetime == 3)
            game.queueEffect(
                this.posY,
                this.posX + 10, (byte) 3, this.visible ? 0 : 1, 0, 0);
          if (this.lifetime == 14)
            GameMain.addShot(this.visible ? this.posY : this.posY + 20, this.posX + 5, 0, this.visible, 0, 0, 0, 0, 0,
                GameMain.shots);

          this.frame2 = this.frameSequence[this.lifetime];
          Player2.animating = false;
          moveBy(0, 5);
          if (++this.lifetime == this.frameSequence.length)
            this.setState(STATE_IDLE);
        } else if (variant == 1) {
          if (this.lifetime == 0) {
            game.queueEffect(
                this.posY + (this.visible ? 10 : 10),
                this.posX - 10, (byte) 7,
                this.visible ? 1 : 0, 0, 0);
          }
          this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0, 19, 16, 37, 38, 39, 40, 41, 42, 43, 16, 0, 0, 0, 0, 0 };
          this.xOffsets = new byte[] { 0, 0, 0, 0, 0, -2, -10, -30, -44, -58, -62, -58, -44, -30, -16, -6, 0, 0, 0, 0,
              0 };
          this.frame = this.xOffsets[this.lifetime];
          if (this.lifetime == 13)
            GameMain.addShot(this.visible ? this.posY - 20 : this.posY + 20, this.posX + 10, 8, this.visible, 0, 0, 0, 0,
                0, GameMain.shots);
          this.frame2 = this.frameSequence[this.lifetime];
          Player2.animating = false;
          moveBy(0, 5);
          if (++this.lifetime == this.frameSequence.length)
            this.setState(STATE_IDLE);
        }
        break;

      // Hurt pushes the sprite 5 pixels against its facing for three ticks, then returns it to
      // idle.
      case 101:
        this.frame2 = 61;
        this.xOffsets = new byte[] { -2, -4, -2 };
        this.frame += this.xOffsets[this.lifetime];

        moveBy(this.visible ? 5 : -5, 0);
        if (++this.lifetime == xOffsets.length)
          this.setState(STATE_IDLE);
        break;

      // GameMIDlet.delay is 300 during the death frames and is set back to 100 after the last one,
      // when the game state switches to 12.
      case 103:
        this.frameSequence = new byte[] { 56, 57, 58, 58, 60 };
        this.xOffsets = new byte[] { 0, -8, -10, -8, 0 };
        this.frame2 = this.frameSequence[this.lifetime];

        GameMIDlet.delay = 300;

        moveBy(this.visible ? 10 : -10, 1);

        this.frame = this.xOffsets[this.lifetime];

        if (++this.lifetime == this.frameSequence.length) {
          this.hp += this.posY;
          this.frame += this.posX;
          game.canvas.setState((byte) 12);
          GameMIDlet.delay = 100;
        }
        break;
    }
  }

  public void updateFlying() {
    switch (this.kind) {
      case 0:
        this.frameSequence = new byte[] { 0, 0, 0, 0, 1, 1 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      // lifetime is not advanced here. chaseAi increments it and resets it at 20, which is a
      // multiple of 4, so the cycle stays even. The state 1 cases of updateJumping and
      // updateSliding rely on the same counter.
      case 1:
        this.frameSequence = new byte[] { 2, 2, 3, 3 };
        this.xOffsets = new byte[] { 0, 0, -5, -5 };
        this.frame = this.xOffsets[this.lifetime % 4];
        if (this.lifetime % 2 == 0)
          ;
        this.frame2 = this.frameSequence[this.lifetime % 4];
        break;

      case 42:
        this.frame2 = 0;
        break;
      case STATE_SLIDE:
        this.frameSequence = new byte[] { 4, 5, 6, 7, 8, 9 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case 43:
        this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_SLIDE);
        break;
      // Knockback slides 4 pixels per tick against the facing. If a tile test ahead hits, posX
      // snaps to the row instead, as in tryMove.
      case 40:
        this.frameSequence = new byte[] { 12, 12, 12, 12, 12, 12 };
        this.frame2 = this.frameSequence[this.lifetime];
        int i = this.visible ? this.width / 2 + 8 : -this.width / 2 - 8;
        boolean flag = false;
        int i2 = 10;
        if (game.viewport.canEnter(this.posY + i + this.width / 2,
            this.posX + i2))
          flag = true;
        else if (game.viewport.isTypeOneAt(this.posY + i + this.width / 2, this.posX))
          flag = true;
        else if (game.viewport.isTypeZeroAt(
            this.posY + i + this.width / 2, this.posX))
          flag = true;
        if (flag)
          this.posX = (short) ((this.posX + i2) / 24 * 24 - 1);
        else
          this.posY += this.visible ? 4 : -4;
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;
      case 101:
        this.frameSequence = new byte[] { 12, 12 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case 103:
        this.frameSequence = new byte[] { 13, 14, 15, 15, 15 };
        this.xOffsets = new byte[] { -5, 0, 0, 0, 0 };
        this.frame2 = this.frameSequence[this.lifetime];
        this.frame = this.xOffsets[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState((byte) 104);
        break;
    }
  }

  public void updateJumping() {
    switch (this.kind) {
      case 0:
        this.frameSequence = new byte[] { 0, 0, 0, 0 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case 1:
        this.frameSequence = new byte[] { 3, 1, 2, 5, 6 };
        tryMove(this.visible ? -5 : 5, 1);
        this.frame2 = this.frameSequence[this.lifetime % 5];
        break;

      case 42:
        this.frame2 = 0;
        break;
      case STATE_SLIDE:
        this.frameSequence = new byte[] { 5, 7, 8 };
        this.xOffsets = new byte[] { -6, -4, -6 };
        this.frame = this.xOffsets[this.lifetime];
        this.frame2 = this.frameSequence[this.lifetime];
        tryMove(this.visible ? -10 : 10, 1);
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case 43:
        this.frameSequence = new byte[] { 0, 4, 4, 4, 4, 4 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_SLIDE);
        break;

      case 40:
        this.frameSequence = new byte[] { 5, 5, 5, 5 };
        this.frame2 = this.frameSequence[this.lifetime];
        int j = this.visible ? 8 + this.width / 2 : -8 - this.width / 2;
        boolean flag = false;
        int j2 = 10;
        if (game.viewport.canEnter(this.posY + j + this.width / 2,
            this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeOneAt(
            this.posY + j + this.width / 2, this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeZeroAt(
            this.posY + j + this.width / 2, this.posX + j2))
          flag = true;
        if (flag)
          this.posX = (short) ((this.posX + j2) / 24 * 24 - 1);
        else
          this.posY += this.visible ? 4 : -4;
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;

      case 101:
        this.frameSequence = new byte[] { 9, 9 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case 103:
        this.frame2 = 9;
        if (++this.lifetime == 2)
          this.setState((byte) 104);
        break;
    }
  }

  public void updateAttacking() {
    switch (this.kind) {
      case 0:
        this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case 1:
        this.frameSequence = new byte[] { 0, 1, 2 };
        tryMove(this.visible ? -5 : 5, 1);
        this.frame2 = this.frameSequence[this.lifetime % 3];
        this.lifetime++;
        break;

      case STATE_SLIDE:
        if (this.attackMode == 3) {
          this.frameSequence = new byte[] { 10, 11, 12, 13, 14 };
        } else if (this.attackMode == 1) {
          this.frameSequence = new byte[] { 9, 90, 91, 92, 93, 94, 95, 96, 10, 11, 12, 13, 14 };
          this.yOffsets = new byte[] { 5, 5, 5, 5, 5, 5, 5, 5, 80, 80, 100, 100, 100 };
          // hp carries the lunge offset for drawing only. The body stays at posY until the last
          // frame.
          this.hp = this.visible ? -this.yOffsets[this.lifetime] : this.yOffsets[this.lifetime];
        } else if (this.attackMode == 2) {
          this.frameSequence = new byte[] { 3, 4, 5, 6, 7, 8 };
        }
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length) {
          if (this.attackMode == 2) {
            GameMain.addShot(this.visible ? this.posY : this.posY + 10, this.posX - 5, 11, this.visible, this.rotation, 0, 0, 0, 0,
                GameMain.pendingEffects);
          }
          // The final offset is committed to posY, so mode 1 ends 100 pixels along the facing
          // direction. Modes 2 and 3 set no offsets and end where they started.
          this.posY += this.hp;
          this.hp = 0;
          this.setState(STATE_IDLE);
        }
        break;
      case 43:
        if (this.lifetime == 0)
          if (this.attackMode == 3)
            ;
          else
            game.queueEffect(
                this.posY + (this.visible ? 10 : 40),
                this.posX - 40, (byte) 7,
                this.visible ? 1 : 0, 0, 0);
        this.frameSequence = new byte[] { 0, 0, 0, 0, 0 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_SLIDE);
        break;
      case 40:
        this.frameSequence = new byte[] { 15, 15, 15, 15 };
        this.frame2 = this.frameSequence[this.lifetime];
        int j = this.visible ? 8 + this.width / 2 : -8 - this.width / 2;
        boolean flag = false;
        int j2 = 10;
        if (game.viewport.canEnter(this.posY + j + this.width / 2,
            this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeOneAt(
            this.posY + j + this.width / 2, this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeZeroAt(
            this.posY + j + this.width / 2, this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeOneAt(
            this.posY + j + this.width / 2, this.posX - 20))
          flag = true;
        else if (game.viewport.isTypeZeroAt(
            this.posY + j + this.width / 2, this.posX - 20))
          flag = true;
        if (flag)
          this.posX = (short) ((this.posX + j2) / 24 * 24 - 1);
        else
          this.posY += this.visible ? 4 : -4;
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;

      case 101:
        this.frameSequence = new byte[] { 15, 15 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case 103:
        this.frame2 = 15;
        if (++this.lifetime == 2)
          this.setState((byte) 104);
        break;
    }
  }

  public void updateSpecial() {
    switch (this.kind) {
      case 0:
        this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // When facing left, score holds the right edge, and posY is recomputed from each frame's
        // width so that edge stays put. With posY 100 and a first width of 40, state 43 stores
        // 140; a frame 60 wide then gives posY 80.
        if (this.visible)
          this.posY = this.score - GameMain.boss2Stats[0][0];
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case 1:
        this.frameSequence = new byte[] { 0, 1, 2 };
        tryMove(this.visible ? -5 : 5, 1);
        this.frame2 = this.frameSequence[this.lifetime % 3];
        this.lifetime++;
        break;

      case STATE_SLIDE:
        if (this.lifetime == 0 && this.attackMode == 2)
          game.queueEffect(
              this.posY + (this.visible ? 10 : 40),
              this.posX - 40, (byte) 7,
              this.visible ? 1 : 0, 0, 0);

        if (this.attackMode == 1) {
          this.frameSequence = new byte[] { 3, 4, 5, 6, 7, 8, 9, 8, 7, 6, 5, 4, 3, 0 };
          this.yOffsets = new byte[] { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 0 };
        } else if (this.attackMode == 2) {
          // A -1 entry keeps the previous frame for one more tick, so frame2 never takes a
          // negative value here.
          this.frameSequence = new byte[] { 1, 13, 14, 15, -1, 15, 14, 13, 10, 11, 12 };
          this.yOffsets = new byte[] { 0, 0, 0, 0, 0, 60, 60, 60, 60, 60, 60 };
        }
        this.hp = this.visible ? -this.yOffsets[this.lifetime] : this.yOffsets[this.lifetime];
        if (this.frameSequence[this.lifetime] >= 0) {
          this.frame2 = this.frameSequence[this.lifetime];
          if (this.visible)
            this.posY = this.score
                - GameMain.boss2Stats[this.frame2][0];
        }

        if (++this.lifetime == this.frameSequence.length) {
          this.posY += this.hp;
          // The anchor moves with the committed offset; otherwise the next idle frame would pull
          // posY back.
          if (this.visible)
            this.score += this.hp;
          this.hp = 0;
          if (this.attackMode == 2) {
            GameMain.addShot(
                this.visible ? this.posY + 5 : this.posY + 40,
                this.posX + 10, 12, this.visible, this.rotation, 0, 0, 0, 0, GameMain.pendingEffects);
          }
          this.setState(STATE_IDLE);
        }
        break;
      case 43:
        this.frameSequence = new byte[] { 0, 0, 0, 0, 0 };
        if (this.visible)
          this.score = this.posY + GameMain.boss2Stats[0][0];
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_SLIDE);
        break;
      case 40:
        this.frameSequence = new byte[] { 16, 16, 16, 16 };
        this.frame2 = this.frameSequence[this.lifetime];
        int j = this.visible ? 8 + this.width / 2 : -8 - this.width / 2;
        boolean flag = false;
        int j2 = 10;
        if (game.viewport.canEnter(this.posY + j + this.width / 2,
            this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeOneAt(
            this.posY + j + this.width / 2, this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeZeroAt(
            this.posY + j + this.width / 2, this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeOneAt(
            this.posY + j + this.width / 2, this.posX - 20))
          flag = true;
        else if (game.viewport.isTypeZeroAt(
            this.posY + j + this.width / 2, this.posX - 20))
          flag = true;
        if (flag)
          this.posX = (short) ((this.posX + j2) / 24 * 24 - 1);
        else
          this.posY += this.visible ? 4 : -4;
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;

      case 101:
        this.frameSequence = new byte[] { 16, 16 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case 103:
        this.frame2 = 16;
        if (++this.lifetime == 2)
          this.setState((byte) 104);
        break;
    }
  }

  public void updateCharging() {
    switch (this.kind) {
      case 0:
        this.frameSequence = new byte[] { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };
        // Same right-edge anchoring as updateSpecial, using the current collision width.
        if (this.visible)
          this.posY = this.score - this.width;
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case 1:
        this.frameSequence = new byte[] { 0, 1, 2, 3 };
        tryMove(this.visible ? -5 : 5, 1);
        this.frame2 = this.frameSequence[this.lifetime % 4];
        this.lifetime++;
        break;

      // attackMode is forced to 2 so the case 6 drawing and other readers see the shot mode. The
      // shot fires on the last frame.
      case STATE_SLIDE:
        if (this.lifetime == 0)
          game.queueEffect(
              this.posY + (this.visible ? 10 : 40),
              this.posX - 40, (byte) 7,
              this.visible ? 1 : 0, 0, 0);

        this.attackMode = 2;
        this.frameSequence = new byte[] { 4, 5, 6, 7, 8, 9, 10 };
        this.yOffsets = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
        this.hp = this.visible ? -this.yOffsets[this.lifetime] : this.yOffsets[this.lifetime];
        this.frame2 = this.frameSequence[this.lifetime];
        if (this.visible)
          this.posY = this.score - this.width;

        if (++this.lifetime == this.frameSequence.length) {
          this.posY += this.hp;
          if (this.visible)
            this.score += this.hp;
          this.hp = 0;
          GameMain.addShot(this.visible ? this.posY + 5 : this.posY + 40, this.posX + 10, 13, this.visible, this.rotation, 0, 0, 0, 0, GameMain.pendingEffects);
          this.setState(STATE_IDLE);
        }
        break;

      case 43:
        this.frameSequence = new byte[] { 4, 4, 4, 4, 4 };
        if (this.visible)
          this.score = this.posY + this.width;
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_SLIDE);
        break;

      case 40:
        this.frameSequence = new byte[] { 11, 11, 11, 11 };
        this.frame2 = this.frameSequence[this.lifetime];
        int j = this.visible ? 8 + this.width / 2 : -8 - this.width / 2;
        boolean flag = false;
        int j2 = 10;
        if (game.viewport.canEnter(this.posY + j + this.width / 2,
            this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeOneAt(
            this.posY + j + this.width / 2, this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeZeroAt(
            this.posY + j + this.width / 2, this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeOneAt(
            this.posY + j + this.width / 2, this.posX - 20))
          flag = true;
        else if (game.viewport.isTypeZeroAt(
            this.posY + j + this.width / 2, this.posX - 20))
          flag = true;
        if (flag)
          this.posX = (short) ((this.posX + j2) / 24 * 24 - 1);
        else
          this.posY += this.visible ? 4 : -4;
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;

      case 101:
        this.frameSequence = new byte[] { 11, 11 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case 103:
        this.frame2 = 11;
        if (++this.lifetime == 2)
          this.setState((byte) 104);
        break;
    }
  }

  public void updateSliding() {
    switch (this.kind) {
      case 0:
        this.frameSequence = new byte[] { 0, 0, 0, 0 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case 1:
        this.frameSequence = new byte[] { 2, 3, 2, 1 };
        this.frame2 = this.frameSequence[this.lifetime % 4];
        break;

      case 42:
        this.frame2 = 0;
        break;
      case STATE_SLIDE:
        this.frameSequence = new byte[] { 7, 7, 8, 8 };
        this.xOffsets = new byte[] { 5, 5, 4, 4 };
        this.frame = this.xOffsets[this.lifetime];
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case 43:
        this.frameSequence = new byte[] { 0, 6, 6, 6, 6, 6, 6 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_SLIDE);
        break;
      case 40:
        this.frameSequence = new byte[] { 4, 4, 4, 4 };
        this.frame2 = this.frameSequence[this.lifetime];
        int j = this.visible ? 8 + this.width / 2 : -8 - this.width / 2;
        boolean flag = false;
        int j2 = 10;
        if (game.viewport.canEnter(this.posY + j + this.width / 2,
            this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeOneAt(
            this.posY + j + this.width / 2, this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeZeroAt(
            this.posY + j + this.width / 2, this.posX + j2))
          flag = true;
        else if (game.viewport.isTypeOneAt(
            this.posY + j + this.width / 2, this.posX - 20))
          flag = true;
        else if (game.viewport.isTypeZeroAt(
            this.posY + j + this.width / 2, this.posX - 20))
          flag = true;
        if (flag)
          this.posX = (short) ((this.posX + j2) / 24 * 24 - 1);
        else
          this.posY += this.visible ? 4 : -4;
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_IDLE);
        break;

      case 101:
        this.frameSequence = new byte[] { 4, 4 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case 103:
        this.frame2 = 5;
        if (++this.lifetime == 2)
          this.setState((byte) 104);
        break;
    }
  }

  /**
   * Type 4 only patrols between tileX and tileX + tileZ at 5 pixels per tick, with a bob offset,
   * until it dies.
   */
  public void updateFollowing() {
    switch (this.kind) {

      case STATE_SLIDE:
        this.frameSequence = new byte[] { 0, 1, 2 };
        this.xOffsets = new byte[] { 0, -1, 1 };
        this.frame += this.xOffsets[this.lifetime % 3];
        this.yOffsets = new byte[] { 0, -3, 7 };
        this.hp += this.yOffsets[this.lifetime % 3];
        this.frame2 = this.frameSequence[this.lifetime % 3];
        if (this.posY > this.tileX + this.tileZ)
          this.visible = true;
        if (this.posY < this.tileX)
          this.visible = false;
        this.posY += this.visible ? -5 : 5;
        this.lifetime++;
        break;

      case 103:
        this.frame2 = 4;
        if (++this.lifetime == 2) {
          this.setState((byte) 104);
        }
        break;
    }
  }

  public void updatePatrol() {
    switch (this.kind) {
      case 0:
        this.frameSequence = new byte[] { 0, 0, 0, 0 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length)
          this.setState(STATE_RUN);
        break;
      case 1:
        this.frameSequence = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
        this.frame2 = this.frameSequence[this.lifetime % 8];
        if (this.posY > this.tileX + this.tileZ)
          this.visible = true;
        if (this.posY < this.tileX)
          this.visible = false;
        this.posY += this.visible ? -5 : 5;
        this.lifetime++;
        break;

      case 101:
        this.frameSequence = new byte[] { 8, 9 };
        this.frame2 = this.frameSequence[this.lifetime];
        if (++this.lifetime == this.frameSequence.length) {
          this.setState(STATE_IDLE);
          invulnTimer = 2;
        }
        break;

      case 103:
        this.frame2 = 10;
        if (++this.lifetime == 2)
          this.setState((byte) 104);
        break;
    }
  }

  public void tryMove(int i, int j) {
    // i2 is the front edge: posY + i when facing left, the right edge otherwise. The tile tests
    // run at the feet (posX + j) and the head (posX + j - height).
    int i2 = this.visible ? this.posY + i : this.posY + i + this.width;
    if (game.viewport.canEnter(i2, this.posX + j))
      ;
    else if (game.viewport.isTypeOneAt(i2, this.posX + j))
      ;
    else if (game.viewport.isTypeZeroAt(i2, this.posX + j))
      ;
    else if (game.viewport.isTypeOneAt(i2, this.posX + j - this.height))
      ;
    else if (game.viewport.isTypeZeroAt(i2, this.posX + j - this.height))
      ;
    else {
      // With no tile hit, the step goes ahead only if canStand holds 12 pixels above the feet.
      // Otherwise the sprite turns to face its spawn column tileX.
      if (game.viewport.canStand(i2, this.posX - 12)) {
        this.posY += i;
      } else if (i2 < this.tileX) {
        this.visible = false;
        this.posY += i;
      } else {
        this.visible = true;
        this.posY -= i;
      }
      return;
    }
    // After a tile hit, posX snaps to one pixel above the row boundary: from posX 70 with j 1, 71
    // / 24 * 24 - 1 = 47. Facing is then chosen relative to tileX.
    this.posX = (short) ((this.posX + j) / 24 * 24 - 1);
    if (i2 < this.tileX) {
      this.visible = false;
      this.posY += i;
    } else {
      this.visible = true;
      this.posY -= i;
    }
  }

  /**
   * Moves by moveX along posY and moveY along posX, with tile collision. frame2 must already hold
   * the new frame, because runTypeState refreshes width and height from it before any probe; every
   * state sets frame2 before calling here.
   */
  public void moveBy(int moveX, int moveY) {
    Player2.animating = true;
    runTypeState();
    TileMap map = game.viewport;
    // Swimming skips all tile tests. Vertical movement applies only in state 1. In game state 11
    // the sprite is clamped to posY 0 or the scroll edge up to 240 - width, and to posX from
    // height + 30 up to 320.
    if (this.swimming) {
      this.posY += moveX;
      if (this.kind == 1)
        this.posX += moveY;
      if (GameMain.canvas.currentState == 11) {
        int k = map.bounded ? (short) Math.max(TileMap.scrollX, this.posY) : (short) Math.max(0, this.posY);
        this.posY = k;
        this.posY = (short) Math.min(this.posY, 240 - this.width);
        this.posX = (short) Math.max(this.height + 30, this.posX);
        this.posX = (short) Math.min(this.posX, 320);
      }
      return;
    }
    // The horizontal probe uses the leading edge. Moving left tests posY + moveX; moving right
    // tests posY + width + moveX. With moveX 0 the probe value is unused.
    int velX = moveX < 0 ? 0
        : (moveX == 0 ? (visible ? 0 : width) : width);
    int reqMoveX = velX + moveX;
    if (moveX != 0) {
      if (map.canStand(posY + reqMoveX, posX) && map.canStand(posY + reqMoveX, posX - height)) {
        posY += moveX;
      } else {
        // A blocked step aligns to the tile edge instead of moving. With tileWidth 24, moving left
        // from posY 50 by 7 probes 43, so posY becomes 48. Moving right from posY 100 by 7 with
        // width 20 probes 127, so posY becomes 120 - 20 - 1 = 99.
        posY = (short) (moveX < 0
            ? ((posY + reqMoveX) / map.tileWidth) * map.tileWidth + map.tileWidth
            : ((posY + reqMoveX) / map.tileWidth) * map.tileWidth - width - 1);
      }
    }
    // Landing snaps posX to one pixel above the row boundary and runs checkDeath, so the fall,
    // knock and hurt states end here. A free fall in any other state raises hitWall, which turns
    // into state 5 below unless a slope tile catches the sprite.
    if (moveY > 0) {
      if (map.hasEntityAt(posY, posX + moveY)) {
        posX = map.unusedInt;
        checkDeath();
      } else if (!map.canEnter(posY + 5, posX + moveY) || !map.canEnter(posY + width - 5, posX + moveY)) {
        checkDeath();
        posX = (short) ((posX + moveY) / map.tileHeight * map.tileHeight - 1);
      } else {
        if (map.hasCoinAt(posY + width / 2, posX + moveY)) {
          checkDeath();
          posX = (short) ((((posX + moveY) / map.tileHeight) * map.tileHeight) - 1);
        } else {
          posX = (short) (posX + moveY);
          if (kind != STATE_KNOCKED && kind != 3 && kind != 101 && kind != 103)
            hitWall = true;
        }
      }
    } else if (moveY < 0) {
      if (map.canJump(posY, posX + moveY - height) && map.canJump(posY + width, posX + moveY - height)) {
        posX = (short) (posX + moveY);
      } else {
        // Hitting something overhead puts the head just below that row. From posX 60 with moveY
        // -14 and height 34, the probe is 12, row 0, so posX becomes 0 + 24 + 34 = 58.
        posX = (short) (((posX + moveY - height) / map.tileHeight) * map.tileHeight + map.tileHeight + height);
        hitWall = true;
      }
    }
    // Slope rows set posX from the centre column inside the tile. With the centre 6 pixels into a
    // tile and posX in the row starting at 48, type one gives 48 + 24 - 6 - 1 = 65 and type zero
    // gives 48 + 6 - 1 = 53. wallSide records which slope was found.
    if (map.isTypeOneAt(posY + width / 2, posX) && moveY > 0) {
      checkDeath();
      posX = (short) (((posX) / 24) * 24 + 24 - ((posY + width / 2) % 24) - 1);
      wallSide = -1;
    } else if (map.isTypeZeroAt(posY + width / 2, posX) && moveY > 0) {
      checkDeath();
      posX = (short) ((posX) / 24 * 24 + ((posY + width / 2) % 24) - 1);
      wallSide = 1;
    } else {
      wallSide = 0;
      // hitWall reaching here means a free fall with no slope under the centre, so the sprite
      // switches to state 5.
      if (hitWall)
        setState(STATE_KNOCKED);
    }
    hitWall = false;

    // In game state 11, posY stays between the scroll edge (or 0 on an unbounded map) and
    // mapSize[0] * 24 - width, and posX never goes below 10.
    if (GameMain.canvas.currentState == 11) {
      int k =
          map.bounded ? (short) Math.max(TileMap.scrollX, this.posY)
              : (short) Math.max(0, this.posY);
      this.posY = k;
      this.posY =
          (short) Math.min(this.posY, GameMain.viewport.mapSize[0] * 24 - width);
      this.posX = (short) Math.max(10, this.posX);
    }
  }

  /**
   * Moves le one step per axis toward the target and snaps once within a step. stepX applies to
   * posY and stepY to posX. From posY 100 toward 112 with step 5, it goes 105, 110, 112. It also
   * returns true after 30 calls counted in lifetime, so the caller's state change must reset it.
   */
  public static boolean approach(Player2 le, int targetY, int targetX, int stepX, int stepY) {
    if (Math.abs(le.posY - targetY) > stepX)
      if (le.posY < targetY)
        le.posY += stepX;
      else
        le.posY -= stepX;
    else
      le.posY = targetY;
    if (Math.abs(le.posX - targetX) > stepY)
      if (le.posX < targetX)
        le.posX += stepY;
      else
        le.posX -= stepY;
    else
      le.posX = targetX;

    if (le.posY == targetY && le.posX == targetX)
      return true;
    if (++le.lifetime >= 30)
      return true;
    else
      return false;
  }

  /**
   * The result is at least 1 even when defense exceeds rawDamage: 12 against 20 still deals 1. A
   * hit grants 15 ticks of immunity and is ignored in states 9, 103 and 104.
   */
  public void takeDamage(int rawDamage, int defense) {
    if (this.kind == 104 || this.kind == 103 || this.kind == 9) {
      return;
    }

    int dmg = rawDamage - defense;
    if (dmg < 1)
      dmg = 1;

    if (this.invulnTimer == 0) {
      this.targetX -= dmg;
      this.invulnTimer = 15;

      if (this.targetX <= 0) {
        this.setState((byte) 103);
      } else {
        if (game.player.attackDelay < game.player.radius)
          game.player.attackDelay++;
        this.setState((byte) 101);
        game.queueEffect(
            this.posY + (this.visible ? 7 : 10),
            this.posX - 7, (byte) 4, this.visible ? 1 : 0, 0, 0);
      }
    }
  }

  public void hitPlayer(boolean crit) {
    if (invulnTimer > 0)
      return;

    if (this.kind == 104 || this.kind == 103 || this.kind == 9 || targetX <= 0) {
      return;
    }

    int base = 0;
    // Damage is game.player.rotation plus or minus a fifth, using integer division. Rotation 50
    // gives bounds 40 and 60. Below 10 there is no spread; a crit doubles the roll.
    base = game.randomRange(game.player.rotation - game.player.rotation / 10 * 2,
        game.player.rotation + game.player.rotation / 10 * 2);

    if (crit)
      base += base;
    if (base < 1)
      base = 1;

    game.queueEffect(this.posY, this.posX - this.height, (byte) 5, 0, 0, base);

    if (this.invulnTimer == 0) {
      this.targetX -= base;
      this.invulnTimer = 6;

      if (this.targetX <= 0) {
        this.setState((byte) 103);
        if (game.player.attackDelay < game.player.radius)
          game.player.attackDelay++;
      } else {
        // State 7 targets never flinch. A hit while the player shows frame 31, the final frames of
        // the slide combo, knocks the target back with state 40, except the floating types 4 and 5,
        // which have no state 40. Type 4 takes no hurt state.
        if (this.kind != 7) {
          if (game.player.frame2 == 31 && this.dirType != 4 && this.dirType != 5)
            this.setState((byte) 40);
          else if (this.dirType != 4)
            this.setState((byte) 101);
        }
        game.queueEffect(
            this.posY + (this.visible ? 7 : 10),
            this.posX - 7, (byte) 4, this.visible ? 1 : 0, 0, 0);

      }
    }
  }

  public void onFlag(boolean flag) {
  }

  public void onStop() {
  }

  /**
   * For every type except 0, entering state 103 gives game.player one point of attackDelay and one
   * of targetX, each capped at radius and targetY.
   */
  public void setState(byte newState) {
    if (this.dirType != 0) {
      if (newState == 103) {
        if (game.player.attackDelay < game.player.radius)
          game.player.attackDelay++;
        if (game.player.targetX < game.player.targetY)
          game.player.targetX++;
      }
    }

    // Dropping to idle while a direction key is still held becomes a run instead, facing the way
    // savedFacing recorded at the last press.
    if (newState == 0 && this.kind != 1 && this.jumpHeld) {
      this.visible = this.savedFacing;
      this.pendingState = 1;
      this.lifetime = 0;
      return;
    }

    this.lifetime = 0;
    this.pendingState = newState;
  }

  /**
   * Adds this sprite's startX to levelEntry. Once the total reaches startY, layer goes up, targetX
   * and attackDelay refill, and startX restarts at 0, dropping any excess. With startY 45, 40 + 10
   * levels up and the extra 5 is lost.
   */
  public void gainExperience(Player2 levelEntry) {
    levelEntry.startX += this.startX;
    if (levelEntry.startX >= levelEntry.startY) {
      levelEntry.layer++;
      levelEntry.startX = 0;
      levelEntry.targetX = levelEntry.targetY;
      levelEntry.attackDelay = levelEntry.radius;
    }
  }

  /**
   * Runs on landing or slope contact, and only in states 5, 3 and 101. With hasExtraLife the
   * sprite goes straight to 103 with targetX 0. Otherwise it plays landing state 4, which returns
   * to run if a direction is held or to idle if not.
   */
  private void checkDeath() {
    if (this.kind == STATE_KNOCKED || this.kind == 3 || this.kind == 101) {
      if (this.hasExtraLife) {
        this.setState((byte) 103);
        this.targetX = 0;
      } else {
        this.frame2 = 18;
        this.setState(STATE_HURT);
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
    // Each negative code and its digit character share a case, so both lead to the same action.
    switch (key) {

      // From idle or run this starts the slide combo with a length of 8 frames. Each further press
      // during the combo extends it to 13, 21, then 24. In a jump or fall it starts state 8
      // instead.
      case -5:
      case '5':
        if (this.kind == 0 || this.kind == 1) {
          this.setState(STATE_SLIDE);
          this.comboStage = 8;
        } else if (this.kind == STATE_SLIDE && this.comboStage == 8) {
          this.comboStage = 13;
        } else if (this.kind == STATE_SLIDE && this.comboStage == 13) {
          this.comboStage = 21;
        } else if (this.kind == STATE_SLIDE && this.comboStage == 21) {
          this.comboStage = 24;
        } else if (this.kind == 3 || this.kind == 2) {
          this.setState(STATE_SPECIAL);
        }
        break;

      // pressedKeys slot 1 remembers this key so its release can be matched. speed 1 is only read
      // while swimming; on land, run direction comes from visible.
      case -4:
      case '6':
        pressedKeys[1] = key;
        this.jumpHeld = true;
        this.savedFacing = false;
        if (this.kind == 0) {
          this.visible = false;
          this.setState(STATE_RUN);
          this.speed = 1;
        } else if (this.kind == 2 || this.kind == 3 || this.kind == 5 || this.kind == 4) {
          this.visible = false;
          this.keepFacing = true;
        }
        break;

      case -3:
      case '4':
        pressedKeys[0] = key;
        this.jumpHeld = true;
        this.savedFacing = true;
        if (this.kind == 0) {
          if (!this.swimming)
            this.visible = true;
          this.setState(STATE_RUN);
          this.speed = 0;
        } else if (this.kind == 2 || this.kind == 3 || this.kind == 5 || this.kind == 4) {
          this.visible = true;
          this.keepFacing = true;
        }
        break;

      case -2:
      case '8':
        // While swimming this moves down with speed 3; on land it starts state 6.
        if (this.kind == 0) {
          if (this.swimming) {
            this.setState(STATE_RUN);
            this.speed = 3;
          } else {
            this.setState(STATE_ATTACK);
          }
        }
        break;

      case -1:
      case '2':
        // Jumping from a run keeps the 7-pixel horizontal step, while jumping from idle rises
        // straight up. While swimming, this key moves up with speed 2.
        if (this.kind == 0 || this.kind == 1) {
          if (this.swimming) {
            this.setState(STATE_RUN);
            this.speed = 2;
            return;
          }
          if (this.kind == 1) {
            this.keepFacing = true;
          } else {
            this.keepFacing = false;
          }
          this.setState(STATE_JUMP);
          return;
        }
        break;

      case '1':
        if (this.kind == 0 || this.kind == 1) {
          this.keepFacing = true;
          this.visible = true;
          this.setState(STATE_JUMP);
          return;
        }
        break;
      case '3':
        if (this.kind == 0 || this.kind == 1) {
          this.keepFacing = true;
          this.visible = false;
          this.setState(STATE_JUMP);
          return;
        }
        break;

      case '*':
        System.out.println(GameMain.stage + "   " + GameMain.player.posY + "   " + GameMain.player.posX);
        break;

      // attackDelay is spent as energy: 100 for variant 0 here, 200 for key 9.
      case '7':
        if (this.kind == 0 || this.kind == 1) {
          if (this.attackDelay >= 100) {
            this.attackVariant = 0;
            this.setState(STATE_CHARGE);
            this.attackDelay -= 100;
          }
        }
        break;

      case '9':
        if (this.kind == 0 || this.kind == 1) {
          if (this.attackDelay >= 200) {
            switch (this.index) {
              case 0:
                this.attackVariant = 1;
                this.setState(STATE_CHARGE);
                break;
            }
            this.attackDelay -= 200;
          }
        }
        break;
    }
  }

  /**
   * Releasing a tracked direction clears jumpHeld and keepFacing. A run or state 6 then drops to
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
      this.jumpHeld = false;
      this.pressedKeys[0] = -999;
      this.keepFacing = false;
    }

    if (this.pressedKeys[1] == key) {
      this.jumpHeld = false;
      this.pressedKeys[1] = -999;
      this.keepFacing = false;
    }

    if (this.kind == 1 || this.pendingState == 1 || this.kind == 100 || this.kind == 6) {
      this.setState(STATE_IDLE);
      moveBy(0, 1);
    }
  }

  /**
   * Patrol and strike logic for state 1, and the pause in state 42. It stops once targetX is 0 or
   * below. centerA and centerB are the horizontal centres of chaser and target.
   */
  public void chaseAi(Sprite chaser, Sprite target, int range) {
    if (targetX <= 0)
      return;

    int centerA = chaser.posY + (chaser.width / 2);
    int centerB = target.posY + (target.width / 2);

    switch (chaser.kind) {
      case 1:
        // Every 20 ticks there is a 50% chance to pause in state 42. The reset also keeps the
        // state 1 animation counter below 20.
        if (++lifetime == 20) {
          lifetime = 0;
          if (game.chance(50))
            setState((byte) 42);
        }

        // The target must be inside the patrol band, from tileX - tileZ to tileX + tileZ + 30,
        // within 30 pixels vertically, and the chaser must be armed. A strike goes through state
        // 43, which leads into the state 7 attack, and disarms until the patrol sets armed again.
        if (centerB <= chaser.tileX + chaser.tileZ + 30 && centerB >= chaser.tileX - chaser.tileZ
            && Math.abs(target.posX - chaser.posX) < 30 && armed) {
          if (Math.abs(centerA - centerB) < range) {
            if (centerA > centerB) {
              visible = true;
              setState((byte) 43);
              armed = false;
              return;
            } else if (centerA < centerB) {
              visible = false;
              armed = false;
              setState((byte) 43);
              return;
            }
          }
        }

        // Patrol turns at tileX and at tileX + tileZ, stepping group pixels per tick.
        if (chaser.visible) {
          if (centerA < tileX) {
            chaser.visible = false;
            armed = true;
          } else {
            tryMove(-chaser.group, 1);
          }
        } else {
          armed = true;
          if (centerA > tileX + tileZ) {
            chaser.visible = true;
          } else {
            tryMove(chaser.group, 1);
          }
        }
        break;

      // The pause lasts retargetTimer ticks, rerolled between 15 and 25. It ends with a 50% chance
      // of turning around.
      case 42:
        if (++lifetime == retargetTimer) {
          setState((byte) 1);
          if (game.chance(50)) {
            visible = !visible;
          }
          retargetTimer = game.randomRange(15, 25);
        }
        break;
    }
  }

  /**
   * Chooses attackMode for updateAttacking: 3 for close range under 50, 1 for the lunge when the
   * probe 100 pixels out is clear (the lunge also ends 100 pixels away), and 2 within 120 at 60%
   * otherwise.
   */
  public void attackAi(Sprite chaser, Sprite target, int range) {
    if (targetX <= 0)
      return;

    int centerA = chaser.posY + (chaser.width / 2);
    int centerB = target.posY + (target.width / 2);

    switch (chaser.kind) {
      case 1:
        idleCounter++;
        attackMode = 0;
        if (++lifetime == 20) {
          lifetime = 0;
          if (game.chance(50))
            setState((byte) 42);
        }

        if (centerB <= chaser.tileX + chaser.tileZ + 30 && centerB >= chaser.tileX - chaser.tileZ
            && Math.abs(target.posX - chaser.posX) < 30 && armed) {
          if (Math.abs(centerA - centerB) < 50 && game.chance(100)) {
            idleCounter = 0;
            attackMode = 3;
            if (centerA > centerB) {
              visible = true;
              setState((byte) 43);
              armed = false;
              return;
            } else if (centerA < centerB) {
              visible = false;
              armed = false;
              setState((byte) 43);
              return;
            }
          } else {
            // a ground or slope tile 100 pixels away blocks the long attack. The probe is on the
            // target's side; a target to the left is probed only within 80 pixels, at 80%.
            boolean blocked = true;
            if (Math.abs(centerA - centerB) < 80 && game.chance(80) && centerA > centerB) {
              blocked = game.viewport.canEnter(centerA - 100, posX)
                  || game.viewport.isTypeOneAt(centerA - 100, posX);
            } else if (centerA < centerB) {
              blocked = game.viewport.canEnter(centerA + 100, posX)
                  || game.viewport.isTypeZeroAt(centerA + 100, posX);
            }
            if (!blocked) {
              idleCounter = 0;
              attackMode = 1;
              if (centerA > centerB) {
                visible = true;
                setState((byte) 43);
                armed = false;
                return;
              } else if (centerA < centerB) {
                visible = false;
                armed = false;
                setState((byte) 43);
                return;
              }
            } else {
              if (Math.abs(centerA - centerB) < 120 && game.chance(60)) {
                idleCounter = 0;
                attackMode = 2;
                if (centerA > centerB) {
                  visible = true;
                  setState((byte) 43);
                  armed = false;
                  return;
                } else if (centerA < centerB) {
                  visible = false;
                  armed = false;
                  setState((byte) 43);
                  return;
                }
              }
            }
          }
        }

        // idleCounter counts ticks since the last strike. Patrol steps resume only after range
        // ticks.
        if (idleCounter >= range) {
          if (chaser.visible) {
            if (centerA < tileX) {
              chaser.visible = false;
              armed = true;
            } else {
              tryMove(-chaser.group, 1);
            }
          } else {
            armed = true;
            if (centerA > tileX + tileZ) {
              chaser.visible = true;
            } else {
              tryMove(chaser.group, 1);
            }
          }
        }
        break;

      case 42:
        if (++lifetime == retargetTimer) {
          setState((byte) 1);
          if (game.chance(50)) {
            visible = !visible;
          }
          retargetTimer = game.randomRange(15, 25);
        }
        break;
    }
  }

  /**
   * Chooses attackMode for updateSpecial: 1 within 70 at 90%, and 2 when the probe 100 pixels out
   * is clear. Mode 2 commits a 60-pixel move and fires a shot at the end.
   */
  public void lungeAi(Sprite chaser, Sprite target, int range) {
    if (targetX <= 0)
      return;

    int centerA = chaser.posY + (chaser.width / 2);
    int centerB = target.posY + (target.width / 2);

    switch (chaser.kind) {
      case 1:
        idleCounter++;
        attackMode = 0;
        if (++lifetime == 20) {
          lifetime = 0;
          if (game.chance(50))
            setState((byte) 42);
        }

        if (centerB <= chaser.tileX + chaser.tileZ + 30 && centerB >= chaser.tileX - chaser.tileZ
            && Math.abs(target.posX - chaser.posX) < 30 && armed) {
          if (Math.abs(centerA - centerB) < 70 && game.chance(90)) {
            idleCounter = 0;
            attackMode = 1;
            if (centerA > centerB) {
              visible = true;
              setState((byte) 43);
              armed = false;
              return;
            } else if (centerA < centerB) {
              visible = false;
              armed = false;
              setState((byte) 43);
              return;
            }
          } else {
            // a ground or slope tile 100 pixels away blocks the long attack. The probe is on the
            // target's side; a target to the left is probed only within 120 pixels, at 90%.
            boolean blocked = true;
            if (Math.abs(centerA - centerB) < 120 && game.chance(90) && centerA > centerB) {
              blocked = game.viewport.canEnter(centerA - 100, posX)
                  || game.viewport.isTypeOneAt(centerA - 100, posX);
            } else if (centerA < centerB) {
              blocked = game.viewport.canEnter(centerA + 100, posX)
                  || game.viewport.isTypeZeroAt(centerA + 100, posX);
            }
            if (!blocked) {
              idleCounter = 0;
              attackMode = 2;
              if (centerA > centerB) {
                visible = true;
                setState((byte) 43);
                armed = false;
                return;
              } else if (centerA < centerB) {
                visible = false;
                armed = false;
                setState((byte) 43);
                return;
              }
            }
          }
        }

        if (idleCounter >= range) {
          if (chaser.visible) {
            if (centerA < tileX) {
              chaser.visible = false;
              armed = true;
            } else {
              tryMove(-chaser.group, 1);
            }
          } else {
            armed = true;
            if (centerA > tileX + tileZ) {
              chaser.visible = true;
            } else {
              tryMove(chaser.group, 1);
            }
          }
        }
        break;

      case 42:
        if (++lifetime == retargetTimer) {
          setState((byte) 1);
          if (game.chance(50)) {
            visible = !visible;
          }
          retargetTimer = game.randomRange(15, 25);
        }
        break;
    }
  }
}
