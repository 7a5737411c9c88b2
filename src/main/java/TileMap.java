/*
 * Loads a level's tile grid from a resource file and answers pixel-based collision queries against
 * per-tile flag bits. It keeps the camera's scroll position and queues tiles, background strips,
 * scenery, a goal marker and animated traps to SpriteRenderer each frame. loadLevel drops the old
 * arrays, fills the per-level scenery and trap tables, reads the map, loads its images and then
 * places the camera from the player's x. render then runs once per frame, and its trap pass also
 * advances trap animations and damages the player. Scroll position, screen size and tile geometry
 * are static, so the static draw helpers and every instance share them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most geometry and scroll fields are static, so creating a second instance rewrites the screen
 * size and scroll that the first one reads.
 */
public final class TileMap {

    /**
     * Each count is read as an unsigned byte in loadMap, so it ranges from 0 to 255; index 0 is
     * columns and index 1 is rows.
     */
    static int[] mapSize = new int[2]; //number of tiles along x and y
    static int screenWidth, screenHeight;  //size of screen
    /**
     * Top-left corner of the view in world pixels; tiles, scenery and traps are all placed in
     * world pixels against it.
     */
    static int scrollX, scrollY;  //scroll state
    static byte tileWidth, tileHeight;  // each tile is "tileWidth x tileHeight" pixels
    /**
     * One entry per tile kind, selected by the lower six bits of a map byte; the queries below
     * test bits 15, 14, 13, 12 and 11.
     */
    short[] tileFlags;
    short spare;
    int landingY;
    /**
     * Stored column by column, so the tile at column c and row r sits at c * mapSize[1] + r; a
     * value of -1 (0xFF) marks an empty cell.
     */
    byte[] mapData; //1-byte tile value for each map position
    byte levelId = 0;
    String[] tileNames; //tile image names read from the map file
    short[][] scenery;
    GameMain game;
    /**
     * Shared by every drawScrollingLayer call and stays between -width and 0 of the last image it
     * wrapped against.
     */
    static int bgOffset = 0;
    /**
     * When true, updateCamera keeps scrollX at or above minCameraX and drawBackground hides the
     * goal marker.
     */
    boolean bounded;
    boolean dirty;
    int minCameraX; //min x scroll for camera region
    /**
     * Wanted distance of the player from the view's left and top edges; loadLevel uses 45, and
     * updateCamera later overwrites both values.
     */
    int cameraOffsetX = 45;
    int cameraOffsetY = 150;
    /**
     * Largest number of pixels the camera moves per call when it is not yet within this distance
     * of its target.
     */
    public static final byte scrollStep = 10;
    //x, y, type, state, frame counter per entity
    short[][] traps;
    /**
     * The first four values match the 0 to 3 range that getTileTransform returns and are used as
     * drawing transforms.
     */
    public static final byte TILE_PLAIN = 0, TILE_MIRRORED = 1, TILE_FLIPPED = 2, TILE_ROTATED = 3, TILE_COIN = 4, TILE_EXIT = 5;
    /**
     * Counts down once per updateShake call; while it is positive, scrollY jitters by 2 pixels.
     */
    static byte shakeTimer = 0;

    /**
     * tileFlags and tileNames are kept until loadMap replaces them.
     */
    public void releaseData() {
        // With mapData null, drawTiles is skipped and every tile query reports open space; with
        // traps and scenery null, their passes return at once.
        traps = null;
        mapData = null;
        scenery = null;
        System.gc();
    }

    /**
     * Screen size goes into statics shared by all instances, and scroll starts at the world origin
     * without clamping.
     */
    public TileMap(int width, int height, GameMain game) {
        screenWidth = width;
        screenHeight = height;
        setCamera(0, 0);
        this.game = game;
    }

    public void loadLevel(int level) {
        levelId = (byte) level;
        // Old arrays are dropped first. Levels without a case below keep traps and scenery
        // null, which the draw and update methods skip.
        releaseData();
        bounded = false;
        dirty = false;
        // Levels 0 and 9 share one scenery and trap table, level 10 has traps only, and every
        // other level has neither.
        switch (levelId) {
            case 9:
            case 0:
                // Rows: x, y, kind, and a fourth value drawScenery does not read.
                scenery = new short[][]{
                            {7, 293, 6, 5},
                            {623, 247, 0, 5},
                            {580, 247, 0, 5},
                            {1268, 270, 0, 5},
                            {1298, 271, 0, 5},
                            {982, 223, 0, 5},
                            {1915, 292, 0, 5},
                            {1958, 270, 0, 5},
                            {1525, 294, 0, 5},
                            {1659, 198, 0, 5},
                            {2531, 245, 0, 5},
                            {2188, 246, 0, 5},
                            {812, 294, 0, 5},
                            {830, 294, 0, 5},
                            {595, 247, 1, 5},
                            {403, 295, 1, 5},
                            {2639, 294, 1, 5},
                            {1471, 222, 2, 5},
                            {386, 294, 2, 5},
                            {2231, 222, 2, 5},
                            {1868, 292, 2, 5},
                            {1664, 197, 2, 5},
                            {45, 295, 2, 5},
                            {2666, 294, 2, 5},
                            {2330, 174, 2, 5},
                            {2243, 336, 2, 5},
                            {2418, 315, 2, 5},
                            {2440, 223, 7, 5},};
                // Rows are x, y, type, state, counter and a sixth value; the counter seeds (0, 20,
                // 0, 20, 10) stagger the first spike, which fires after 30, 10, 30, 10 and 20
                // frames.
                traps = new short[][]{
                            {618, 249, 1, 0, 0, 0},
                            {2182, 249, 1, 0, 20, 0},
                            {2259, 225, 1, 0, 0, 0},
                            {2371, 177, 1, 0, 20, 0},
                            {2469, 225, 1, 0, 10, 0},};
                break;


            case 10:
                traps = new short[][]{
                            {165, 239, 1, 0, 0, 0},
                            {1080, 239, 1, 0, 10, 0},
                            {1507, 215, 1, 0, 20, 0},
                            {2198, 267, 1, 0, 20, 0},
                            {2317, 244, 1, 0, 20, 0},
                            {2443, 215, 1, 0, 20, 0}
                        };
                break;

        }
        // Must run before the image load and camera placement, because both use tileNames, mapSize
        // and the tile size that this call sets.
        loadMap("map" + levelId + ".dat"); //load map data
        SpriteRenderer.loadMapImages(tileNames, 1);

        // For example, with a 120-column map of 24-pixel tiles, a 240-pixel screen and the player
        // at x 60, scrollX becomes 15, with a limit of 2880 - 240 = 2640.
        scrollX = game.player.x - cameraOffsetX;
        scrollX = (short) Math.max(scrollX, 0);
        scrollX = (short) Math.min(scrollX, (mapSize[0] * tileWidth) - screenWidth);
        // Starts the view at the bottom of the map; a 15-row map of 24-pixel tiles on a 320-pixel
        // screen gives 360 - 320 = 40.
        scrollY = (mapSize[1] * tileHeight) - screenHeight;
    }

    /**
     * The black fill goes straight to g, while everything else is queued to SpriteRenderer with a
     * layer number: 5 for the background row, 10 for tiles, 11 for scenery, 15 for the goal marker
     * and 19 for traps.
     */
    public void render(Graphics g) {
        if (mapData != null) {
            drawTiles();
        }
        drawBackground(g);
        updateTraps(traps);
        drawScenery(scenery);

    }

    public void drawScenery(short[][] rows) {
        if (rows == null) {
            return;
        }
        int id = 0;
        for (int i = 0; i < rows.length; i++) {
            // A kind outside 0 to 8 keeps the id of the previous row, or 0 for the first row.
            switch (rows[i][2]) {
                case 0:
                    id = 57;
                    break;
                case 1:
                    id = 58;
                    break;
                case 2:
                    id = 29;
                    break;
                case 3:
                    id = 30;
                    break;
                case 4:
                    id = 0;
                    break;
                case 5:
                    id = 1;
                    break;
                case 6:
                    id = 2;
                    break;
                case 7:
                    id = 51;
                    break;
                case 8:
                    id = 52;
                    break;
            }
            SpriteRenderer.addImage(id, rows[i][0], rows[i][1], Graphics.BOTTOM | Graphics.LEFT,
                    SpriteRenderer.TRANSFORM_NONE, 11);
        }

    }

    /**
     * Tiles one image horizontally from a start derived from scrollX and speed, then steps that
     * start forward so that copies cover the view; the width must be positive or the loop never
     * ends.
     */
    public static void drawTiledRow(int id, int y, int speed, int layer, boolean unmirrored) {
        int w = SpriteRenderer.getImage(id).getWidth();
        int copies = ((screenWidth / w) + 2);
        int startX;
        // With speed 10 this is scrollX / 8: at scrollX 800 and width 240, the start goes 100,
        // 340, 580, and it stops because 800 - 580 = 220 is below 240.
        startX = (scrollX * speed * 10) / 800;
        // advance the start until it is less than one image width behind the scroll position
        while (true) {
            if (scrollX - startX < w) {
                break;
            } else {
                startX += w;
            }
        }
        // screenWidth / w + 2 copies, so that the part-image at each edge is still covered once
        // the start lags scrollX by up to one width.
        for (int i = 0; i < copies; i++) {
            SpriteRenderer.addImage(id, startX + (w * i), y, Graphics.TOP | Graphics.LEFT,
                    (unmirrored ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR), layer);
        }
    }

    /**
     * Drifts an image left by speed pixels per call and draws five bottom-anchored copies relative
     * to scrollX.
     */
    public static void drawScrollingLayer(int id, int y, int speed, int layer) {
        Image img = SpriteRenderer.getImage(id);
        int w = img.getWidth();
        bgOffset -= speed;
        // Wraps at most once per call; with width 100 and speed 3, the offset goes -99, then -102
        // and back to -2.
        if (bgOffset <= -w) {
            bgOffset += w;
        }
        int copies = 5;
        for (int i = 0; i < copies; i++) {
            SpriteRenderer.addImage(id, i * w + bgOffset + scrollX, y, Graphics.BOTTOM | Graphics.LEFT,
                    SpriteRenderer.TRANSFORM_NONE,
                    layer);
        }
    }

    public void drawBackground(Graphics g) {
        g.setColor(0);
        // Filled at the scroll position, so it covers the view in world coordinates, the same
        // space the queued sprites use.
        g.fillRect(scrollX, scrollY, screenWidth, screenHeight);
        // The marker appears only in an unbounded, unpaused, playing state; stages without a case
        // get no marker.
        if (!bounded && (!game.paused) && GameCanvas.currentState == GameCanvas.STATE_PLAYING) {
            switch (game.stage) {
                case 0:
                    // Stage 0 derives the marker from map size with a fixed 24-pixel tile: a 120
                    // by 15 map gives (2840, 288).
                    drawGoalMarker((mapSize[0] * 24) - 40, (mapSize[1] * 24) - 72);
                    break;
                case 1:
                    drawGoalMarker(2525, 239);
                    break;
                case 2:
                    drawGoalMarker(1997, 287);
                    break;
                case 3:
                    drawGoalMarker(2590, 239);
                    break;
                case 4:
                    drawGoalMarker(2594, 311);
                    break;
                case 5:
                    drawGoalMarker(2592, 215);
                    break;
                case 6:
                    drawGoalMarker(2591, 311);
                    break;
                case 7:
                    drawGoalMarker(2597, 335);
                    break;
                case 8:
                    drawGoalMarker(2604, 311);
                    break;
                case 9:
                    drawGoalMarker(2718, 287);
                    break;
                case 10:
                    drawGoalMarker(2531, 239);
                    break;
                case 11:
                    drawGoalMarker(2604, 311);
                    break;
                case 23:
                    drawGoalMarker(2593, 287);
                    break;
                case 24:
                    drawGoalMarker(2601, 263);
                    break;
                case 25:
                    drawGoalMarker(2590, 239);
                    break;
            }
        }
        // Chooses one of three strip images by stage, always pinned to the view's top edge; other
        // stages get no strip.
        switch (game.stage) {
            case 0:
            case 4:
            case 6:
            case 11:
                drawTiledRow(5, scrollY, 10, 5, true);
                break;
            case 10:
            case 1:
            case 9:
            case 23:
            case 5:
                drawTiledRow(61, scrollY, 10, 5, true);
                break;
            case 2:
            case 3:
            case 24:
            case 7:
            case 8:
                drawTiledRow(66, scrollY, 10, 5, true);
                break;
        }


    }

    public void reset() {
    }

    public void scrollTowards(int x, int y) {
        // Snaps when the target is within scrollStep, otherwise steps 10 pixels toward it; at most
        // one of the two ifs can fire, since a step never overshoots.
        if (Math.abs(x - (scrollX + cameraOffsetX)) <= scrollStep) {
            scrollX = x - cameraOffsetX;
        } else {
            if ((x - scrollX) > cameraOffsetX) {
                scrollX += scrollStep;
            }
            if ((x - scrollX) < cameraOffsetX) {
                scrollX -= scrollStep;
            }
        }
        if (Math.abs(y - (scrollY + cameraOffsetY)) <= scrollStep) {
            scrollY = y - cameraOffsetY;
        } else {
            if ((y - scrollY) > cameraOffsetY) {
                scrollY += scrollStep;
            }
            if ((y - scrollY) < cameraOffsetY) {
                scrollY -= scrollStep;
            }
        }
        scrollX = (short) Math.max(scrollX, 0);
        scrollX = (short) Math.min(scrollX, 0);
        scrollY = (short) Math.max(scrollY, 0);
        scrollY = (short) Math.min(scrollY, 0);
    }

    /**
     * Each call moves scrollX at most scrollStep toward keeping the player 100 pixels from the
     * edge ahead of the facing direction, then clamps to the map; call it once per frame for a
     * steady pan.
     */
    public void updateCamera(int x, int y, boolean facingLeft) {
        // While swimming, the camera is pinned at the origin without clamping and no panning
        // happens.
        if (game.player.swimming) {
            cameraOffsetX = 100;
            cameraOffsetY = 100;
            setCamera(0, 0);
            return;
        }
        cameraOffsetX = 100;
        cameraOffsetY = 180;
        // Facing left, the player is held screenWidth - 100 pixels from the left edge, which
        // leaves room ahead on the left.
        if (facingLeft) {
            if (Math.abs(x - (scrollX + screenWidth - cameraOffsetX)) <= scrollStep) {
                scrollX = x - (screenWidth - cameraOffsetX);
            } else {
                if ((x - scrollX) < screenWidth - cameraOffsetX) {
                    scrollX -= scrollStep;
                }
                if ((x - scrollX) > screenWidth - cameraOffsetX) {
                    scrollX += scrollStep;
                }
            }
        } else {
            // For example, at scrollX 0 with x 150, the gap is 50, so scrollX steps to 10; once x
            // - scrollX reaches 110 or less, it snaps to x - 100.
            if (Math.abs(x - (scrollX + cameraOffsetX)) <= scrollStep) {
                scrollX = x - cameraOffsetX;
            } else {
                if ((x - scrollX) > cameraOffsetX) {
                    scrollX += scrollStep;
                }
                if ((x - scrollX) < cameraOffsetX) {
                    scrollX -= scrollStep;
                }
            }
        }
        // The lower bound is applied before the map-width upper bound, so on a map narrower than
        // the screen the upper bound wins and scrollX can end negative.
        if (bounded) {
            scrollX = (short) Math.max(scrollX, minCameraX);
        } else {
            scrollX = (short) Math.max(scrollX, 0);
        }
        scrollX = (short) Math.min(scrollX, (mapSize[0] * tileWidth) - screenWidth);

        // Vertical panning aims for the player to sit 180 pixels below the top edge, with the same
        // step-or-snap rule.
        if (game.stage > -1) {
            if (Math.abs((y - scrollY) - cameraOffsetY) > scrollStep) {
                if ((y - scrollY) - cameraOffsetY >= scrollStep) { //shifting to bottom
                    scrollY += scrollStep;
                } else {
                    scrollY -= scrollStep;
                }
            } else {
                scrollY = (short) (y - cameraOffsetY);
            }
        }
        // Each clamp casts to short, so scroll values outside the short range would wrap.
        scrollY = (short) Math.max(scrollY, 0);
        scrollY = (short) Math.min(scrollY, (mapSize[1] * tileHeight) - screenHeight);
    }

    public void centerOn(int x, int y) {
        scrollX = x - cameraOffsetX;
        scrollY = (short) (y - cameraOffsetY);
        scrollX = (short) Math.max(scrollX, 0);
        scrollX = (short) Math.min(scrollX, 0);
        scrollY = (short) Math.max(scrollY, 0);
        scrollY = (short) Math.min(scrollY, 0);
    }

    /**
     * Advances each trap's state machine by one frame, queues its sprites and checks it against
     * the player; column 3 is the state and column 4 counts frames within it.
     */
    public void updateTraps(short[][] rows) {
        if (rows == null) {
            return;
        }
        // Declared outside the loop, so a row whose state does not set them reuses the previous
        // row's hitbox, or 0 for the first row.
        int collisionWidth = 0, collisionHeight = 0;
        for (int i = 0; i < rows.length; i++) {
            switch (rows[i][2]) {
                case 0:
                    switch (rows[i][3]) {
                        // Type 0 idles for 30 frames, bursts for 4 frames, holds for 5, then
                        // repeats; only the burst and hold states have a 23 by 34 hitbox.
                        case 0:
                            SpriteRenderer.addSpriteShorts(55, rows[i][0], rows[i][1], new short[][]{{0, 0, 23, 34}, {24, 15, 23, 18}, {23, 8, 7, 7}, {31, 7, 6, 8}, {38, 7, 6, 8}}[1], Graphics.BOTTOM | Graphics.LEFT,
                                    SpriteRenderer.TRANSFORM_NONE, 19);
                            rows[i][4]++;
                            if (rows[i][4] == 30) {
                                rows[i][4] = 0;
                                rows[i][3] = 1;
                            }
                            break;
                        case 1:
                            // The index t * 4 + counter, with t from 0 to 2 and the counter from 0
                            // to 3, covers all twelve entries, so the counter must stay below 4
                            // here.
                            byte[] particleX = {0, -3, 2, -1, 11, 14, 10, 14, 20, 18, 23, 17};
                            byte[] particleY = {-21, -17, -14, -8, -13, -12, -9, -5, -17, -16, -8, -5};
                            collisionWidth = 23;
                            collisionHeight = 34;
                            SpriteRenderer.addSpriteShorts(55, rows[i][0], rows[i][1], new short[][]{{0, 0, 23, 34}, {24, 15, 23, 18}, {23, 8, 7, 7}, {31, 7, 6, 8}, {38, 7, 6, 8}}[0], Graphics.BOTTOM | Graphics.LEFT,
                                    SpriteRenderer.TRANSFORM_NONE, 19);
                            // The region table here lacks the second entry of the other tables, so
                            // t + 1 picks the three small particle regions.
                            for (int t = 0; t < 3; t++) {
                                SpriteRenderer.addSpriteShorts(55, rows[i][0] + particleX[t * 4 + (rows[i][4])], rows[i][1] + particleY[t * 4 + (rows[i][4])],
                                        new short[][]{{0, 0, 23, 34}, {23, 8, 7, 7}, {31, 7, 6, 8}, {38, 7, 6, 8}}[t + 1],
                                        Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 19);
                            }
                            rows[i][4]++;
                            if (rows[i][4] == 4) {
                                rows[i][4] = 0;
                                rows[i][3] = 2;
                            }
                            break;
                        case 2:
                            collisionWidth = 23;
                            collisionHeight = 34;
                            SpriteRenderer.addSpriteShorts(55, rows[i][0], rows[i][1], new short[][]{{0, 0, 23, 34}, {24, 15, 23, 18}, {23, 8, 7, 7}, {31, 7, 6, 8}, {38, 7, 6, 8}}[0], Graphics.BOTTOM | Graphics.LEFT,
                                    SpriteRenderer.TRANSFORM_NONE, 19);
                            rows[i][4]++;
                            if (rows[i][4] == 5) {
                                rows[i][4] = 0;
                                rows[i][3] = 0;
                            }
                            break;
                    }
                    break;
                case 1:
                    switch (rows[i][3]) {
                        case 0:
                            // Type 1 waits for the counter to reach 30; a row seeded with 20
                            // therefore fires after 10 frames the first time.
                            rows[i][4]++;
                            if (rows[i][4] == 30) {
                                rows[i][4] = 0;
                                rows[i][3] = 1;
                            }
                            break;
                        case 1:
                            // Indexed by the counter over 14 frames: the spike grows to 4
                            // segments, holds and then shrinks, so the counter must be below 14 on
                            // entry.
                            byte[] segmentCounts = {1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 1};
                            collisionWidth = 7;
                            // Four segments give a 7 by 56 hitbox; shafts sit 10 pixels apart
                            // above the base, and the tip sits above the last shaft.
                            collisionHeight = 16 + (segmentCounts[rows[i][4]] * 10);
                            for (int j = 0; j < (segmentCounts[rows[i][4]]); j++) {
                                SpriteRenderer.addSpriteShorts(56, rows[i][0], (rows[i][1] - 3) - (j * 10), new short[][]{{0, 0, 7, 13}, {0, 13, 7, 10}, {0, 23, 7, 3}}[1], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 19);
                            }
                            SpriteRenderer.addSpriteShorts(56, rows[i][0], (rows[i][1] - 3) - (segmentCounts[rows[i][4]] * 10), new short[][]{{0, 0, 7, 13}, {0, 13, 7, 10}, {0, 23, 7, 3}}[0], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 19);
                            rows[i][4]++;
                            if (rows[i][4] == segmentCounts.length) {
                                rows[i][4] = 0;
                                rows[i][3] = 0;
                            }
                            break;
                        // Draws a fixed two-shaft spike for 10 frames and returns to state 0; the
                        // shown transitions never enter this state.
                        case 2:
                            SpriteRenderer.addSpriteShorts(56, rows[i][0], rows[i][1] - 3, new short[][]{{0, 0, 7, 13}, {0, 13, 7, 10}, {0, 23, 7, 3}}[1], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 19);
                            SpriteRenderer.addSpriteShorts(56, rows[i][0], rows[i][1] - 13, new short[][]{{0, 0, 7, 13}, {0, 13, 7, 10}, {0, 23, 7, 3}}[1], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 19);
                            SpriteRenderer.addSpriteShorts(56, rows[i][0], rows[i][1] - 23, new short[][]{{0, 0, 7, 13}, {0, 13, 7, 10}, {0, 23, 7, 3}}[0], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 19);
                            rows[i][4]++;
                            if (rows[i][4] == 10) {
                                rows[i][4] = 0;
                                rows[i][3] = 0;
                            }
                            break;
                    }
                    // The base piece is drawn in every state of a type 1 trap.
                    SpriteRenderer.addSpriteShorts(56, rows[i][0], rows[i][1], new short[][]{{0, 0, 7, 13}, {0, 13, 7, 10}, {0, 23, 7, 3}}[2], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 19);
                    break;
            }
            // The damage test reads traps[i] while the loop walks rows, so rows must be the traps
            // array itself, as render passes it. Only types 0 and 1 in a state above 0 can hurt.
            if ((traps[i][3] > 0) && (rows[i][2] < 2)) {
                // Only the upper half of the player's height is tested, against the trap's
                // position and the hitbox this frame's state set.
                if (SpriteRenderer.rectsOverlap(game.player.x, game.player.y, game.player.width, game.player.height / 2,
                        traps[i][0], traps[i][1], collisionWidth, collisionHeight)) {
                    game.player.takeDamage(325, 20);
                }
            }

        }
    }

    /**
     * Alternates two 29 by 24 regions every two frame ticks and shifts one pixel right on the
     * second; frameTick must not be negative, or the modulo gives a negative index.
     */
    public void drawGoalMarker(int x, int y) {
        int[][] regions = {{0, 0, 29, 24}, {0, 24, 29, 24}};
        byte[] frames = {0, 0, 1, 1};
        byte[] offsetX = {0, 0, 1, 1};
        byte[] offsetY = {0, 0, 0, 0};
        SpriteRenderer.addImageRegion(3, x + (offsetX[GameCanvas.frameTick % 4]), y + (offsetY[GameCanvas.frameTick % 4]), regions[frames[GameCanvas.frameTick % 4]], Graphics.BOTTOM | Graphics.LEFT,
                SpriteRenderer.TRANSFORM_NONE, 15);
    }

    /**
     * An absent map, a position outside the grid and an empty cell all count as passable; any
     * other cell is passable when flag bit 15 is set.
     */
    public boolean canWalkThrough(int x, int y) {
        if (mapData == null) {
            return true;
        }
        return ((getTileAt(x, y) == -1)
                || SpriteRenderer.testBit(tileFlags[getTileIndex(getTileAt(x, y))], (byte) 15));
    }

    public final boolean canFallThrough(int x, int y) {
        if (mapData == null) {
            return true;
        }
        // Same rule as canWalkThrough, using flag bit 14.
        return ((getTileAt(x, y) == -1)
                || SpriteRenderer.testBit(tileFlags[getTileIndex(getTileAt(x, y))], (byte) 14));
    }

    public boolean canRiseThrough(int x, int y) {
        if (mapData == null) {
            return true;
        }
        // Same rule as canWalkThrough, using flag bit 13.
        return ((getTileAt(x, y) == -1)
                || SpriteRenderer.testBit(tileFlags[getTileIndex(getTileAt(x, y))], (byte) 13));
    }

    /**
     * A bit 12 tile counts as falling only with transform 0; transform 1 makes it a rising slope,
     * and transforms 2 and 3 make it neither.
     */
    public boolean isFallingSlopeAt(int x, int y) {
        if ((mapData == null) || (getTileAt(x, y) == -1)) {
            return false;
        }
        return SpriteRenderer.testBit(tileFlags[getTileIndex(getTileAt(x, y))], (byte) 12)
                && getTileTransform(getTileAt(x, y)) == 0;
    }

    public boolean isRisingSlopeAt(int x, int y) {
        if ((mapData == null) || (getTileAt(x, y) == -1)) {
            return false;
        }
        return SpriteRenderer.testBit(tileFlags[getTileIndex(getTileAt(x, y))], (byte) 12)
                && (getTileTransform(getTileAt(x, y)) == 1);
    }

    /**
     * Unlike the pass-through tests, empty, outside and map-less positions report no platform.
     */
    public final boolean isPlatformAt(int x, int y) {
        if (mapData == null) {
            return false;
        }
        byte tile = getTileAt(x, y);
        if (tile == -1) {
            return false;
        }
        return SpriteRenderer.testBit(tileFlags[getTileIndex(tile)], (byte) 11);
    }

    /**
     * Queues only the tiles around the view, layer 10, each as image MAP_BLOCK plus its six-bit
     * index with its two-bit transform.
     */
    public void drawTiles() {
        int columnStart, i, j, x, y;
        // With 24-pixel tiles, 15 rows, scrollX 100 and scrollY 48, the start is column 4 and row
        // 2, so 4 * 15 + 2 = 62.
        int startIndex = scrollX / tileWidth * mapSize[1] + (scrollY / TileMap.tileHeight);
        int columns = screenWidth / TileMap.tileWidth + 2;
        int rows = screenHeight / TileMap.tileHeight + 2;
        for (i = 0; i < columns; i++) {
            columnStart = startIndex + i * mapSize[1];
            // Near the bottom, j can run past the column's last row into the next column's top; x
            // and y are rebuilt from j, so those tiles still land at their true places.
            for (j = columnStart; j < columnStart + rows; j++) {
                if (j < mapData.length && j >= 0) {
                    if (mapData[j] != -1) {
                        int id = getTileIndex(mapData[j]);
                        x = (j / (mapSize[1]))
                                * (TileMap.tileWidth);
                        y = (j % mapSize[1])
                                * (TileMap.tileHeight);
                        int transform = 0;
                        // getTileTransform only yields 0 to 3, so the transform always equals the tile
                        // type, and the coin and exit constants never match here.
                        switch (getTileTransform(mapData[j])) {
                            case TILE_PLAIN:
                                transform = 0;
                                break;
                            case TILE_MIRRORED:
                                transform = 1;
                                break;
                            case TILE_FLIPPED:
                                transform = 2;
                                break;
                            case TILE_ROTATED:
                                transform = 3;
                                break;
                        }
                        SpriteRenderer.addSpriteRegion(SpriteRenderer.MAP_BLOCK + id, x, y,
                                0, 0, TileMap.tileWidth, TileMap.tileHeight,
                                Graphics.TOP | Graphics.LEFT, (byte) transform, 10);
                    }
                }
            }
        }
    }

    /**
     * File under /dat/: unsigned column and row counts, signed tile width and height, columns *
     * rows tile bytes, a short kind count, then per kind a length-prefixed name and a short of
     * flags.
     */
    public void loadMap(String resource) {
        mapData = null;
        tileFlags = null;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/dat/" + resource));
        try {
            mapSize[0] = unsignedByte(dis.readByte());
            mapSize[1] = unsignedByte(dis.readByte());
            // Read as signed bytes, so tile sizes above 127 come out negative.
            TileMap.tileWidth = dis.readByte();
            TileMap.tileHeight = dis.readByte();
            mapData = new byte[mapSize[0] * mapSize[1]];
            dis.readFully(mapData);

            int numTiles = dis.readShort();
            tileNames = new String[numTiles];
            tileFlags = new short[numTiles];

            for (int j = 0; j < numTiles; j++) {
                // The name length is a signed byte, and the text uses the platform's default
                // charset.
                byte[] nameBytes = new byte[dis.readByte()];
                dis.readFully(nameBytes);
                tileNames[j] = new String(nameBytes);
                tileFlags[j] = dis.readShort();
            }
            dis.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The shift sign-extends negative bytes, but the mask keeps only bits 6 and 7: 0x83 (-125)
     * gives -2 & 3 = 2.
     */
    public static int getTileTransform(int tile) {
        return (tile >> 6) & 0x03; //upper two bits
    }

    public static int getTileIndex(int tile) {
        // For 0x83 this gives index 3. The index selects tileFlags, tileNames and image 100 + index,
        // so at most 64 tile kinds fit.
        return tile & 0x3F; //lower six bits
    }

    /**
     * Maps a signed byte to 0 to 255: -56 (0xC8) becomes 200.
     */
    static int unsignedByte(byte b) {
        int i = b;
        if (b < 0) {
            i += 256;
        }
        return i;
    }

    /**
     * Sets scroll directly, with no clamping to the map.
     */
    public static void setCamera(int x, int y)
    {
        scrollX = x;
        scrollY = y;
    }

    public boolean hasEntityAt(int x, int y) {
        if (traps == null) {
            return false;
        }
        return false;
    }

    /**
     * Runs the bottom clamp on every call, so it also corrects scrollY when no shake is active.
     */
    public void updateShake() {
        if (shakeTimer > 0) {
            shakeTimer--;
            scrollY = (game.frameCount % 2 == 0 ? (short) (scrollY + 2) : (short) (scrollY - 2));
        }
        scrollY = (short) Math.max(scrollY, 0);
        scrollY = (short) Math.min(scrollY, (mapSize[1] * tileHeight) - screenHeight);
    }

    /**
     * Turns pixel coordinates into a column-major cell and returns -1 for positions outside the
     * grid as well as for empty cells.
     */
    public byte getTileAt(int x, int y) {
        // Negatives are mapped to -1 first, because integer division truncates toward zero: x -5
        // would otherwise land in column 0.
        x = x < 0 ? -1 : x / TileMap.tileWidth;
        y = y < 0 ? -1 : y / TileMap.tileHeight;
        if (x < 0 || x >= mapSize[0] || y < 0 || y >= mapSize[1]) {
            return -1;
        }
        return mapData[x * mapSize[1] + y];
    }
}
