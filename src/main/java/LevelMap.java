/*
 * Holds one level's tile map, its animated hazards and a camera whose position sits in static
 * fields that the static drawing helpers read. loadLevel clears the previous level, fills the
 * hazard rows for some level ids and reads the map file through loadMap; it must run before
 * render, moveCamera or the tile queries, because the map size and tile size come from that file.
 * Each frame, render draws the visible tiles and the background row, then steps every hazard's
 * animation and tests it against the player. The camera is steered by moveCamera, followTarget,
 * snapCamera and updateShake. The collision and door queries read per-tile flag words loaded from
 * the same file.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {

    /**
     * Screen size goes into static fields, so the most recently built instance sets it for every
     * static helper; the camera starts at the map origin.
     */
    public LevelMap(int screenWidth, int screenHeight, GameScene game) {
        LevelMap.screenWidth = screenWidth;
        LevelMap.screenHeight = screenHeight;
        setCameraPosition(0, 0);
        this.game = game;
    }

    /**
     * Drops the hazard rows, tile grid and object rows so they can be reclaimed before the next
     * level allocates; tileFlags and tileNames stay until loadMap replaces them.
     */
    public void clearData() {
        spawns = null;
        tileGrid = null;
        objects = null;
        System.gc();
    }

    public void loadLevel(int stageId) {
        levelId = (byte) stageId;
        clearData();
        atEdge = false;
        paused = false;
        // Only ids 0, 9 and 10 get hazard rows; any other id keeps spawns null after clearData, so
        // updateSprites draws nothing. Id 10 gets spawns but no objects.
        switch (levelId) {
            case 0 :
            case 9 :
                objects = new short[][]{{7,293,6,5},{623,247,0,5},{580,247,0,5},{1268,270,0,5},{1298,271,0,5},{982,223,0,5},{1915,292,0,5},{1958,270,0,5},{1525,294,0,5},{1659,198,0,5},{2531,245,0,5},{2188,246,0,5},{812,294,0,5},{830,294,0,5},{595,247,1,5},{403,295,1,5},{2639,294,1,5},{1471,222,2,5},{386,294,2,5},{2231,222,2,5},{1868,292,2,5},{1664,197,2,5},{45,295,2,5},{2666,294,2,5},{2330,174,2,5},{2243,336,2,5},{2418,315,2,5},{2440,223,7,5}};
                // Each row is x, y, kind, state, timer and a sixth value not read here. Kind-1
                // rows start in state 0 with timers 0, 10 or 20, so they wait 30, 20 or 10 frames
                // before their first rise and stay out of step.
                spawns = new short[][]{{618,249,1,0,0,0},{2182,249,1,0,20,0},{2259,225,1,0,0,0},{2371,177,1,0,20,0},{2469,225,1,0,10,0}};
                break;
            case 10 :
                spawns = new short[][]{{165,239,1,0,0,0},{1080,239,1,0,10,0},{1507,215,1,0,20,0},{2198,267,1,0,20,0},{2317,244,1,0,20,0},{2443,215,1,0,20,0}};
                break;
        }
        // Id 9, for example, reads the resource "/dat/map9.dat".
        loadMap((new StringBuffer()).append("map").append(levelId).append(".dat").toString());
        // Must follow loadMap, which is what fills tileNames.
        Gfx.loadImages(tileNames, 1);
        // Starts from the player's y field minus viewOffsetX, then clamps to the map's horizontal
        // range: with 110 columns of 24 px and a 176 px screen the upper bound is 2640 - 176 =
        // 2464.
        cameraX = (game.player.y - viewOffsetX);
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - screenWidth);
        // Puts the view's top at the map's pixel height minus 204, the same height drawHud fills.
        // This value is not clamped here.
        cameraY = mapSize[1] * tileHeight - 204;
    }

    /**
     * Tiles are skipped until a map has loaded. Hazards are advanced after drawing, so their
     * animation moves on once per render call.
     */
    public  void render(Graphics g) {
        if (tileGrid != null) {
            drawTiles();
        }
        drawHud(g);
        updateSprites(spawns);
    }

    /**
     * Draws enough copies of one image across the screen, plus two spare, to cover it at any
     * scroll. The first copy's x is cameraX * parallax / 80, moved right in whole image widths
     * until it lies within one width at or left of cameraX. Example: cameraX 400, parallax 10 and
     * width 100 give 50, then 150, 250 and 350, where the loop stops.
     */
    public static void drawTileRow(int imageId, int y, int parallax, int layer, boolean unflipped) {
        int imageWidth = Gfx.getImage(imageId).getWidth();
        int count = screenWidth / imageWidth + 2;
        int startX;
        startX = cameraX*parallax*10/800;
        // If the parallax gives a start already right of cameraX, the loop does not run and the
        // row starts there.
        for (; cameraX-startX >= imageWidth; ) {
            startX += imageWidth;
        }
        for (int n = 0; n < count; n++) {
            // Transform 1 is passed when unflipped is false, 0 otherwise.
            Gfx.drawImage(imageId, startX + n * imageWidth, y, 20, !unflipped ? (byte) 1 : (byte) 0, layer);
        }

    }

    /**
     * Draws five copies of an image from a scroll offset that drifts left by speed each call,
     * pinned to cameraX so the strip moves independently of the camera.
     */
    public static void drawScrollingStrip(int imageId, int y, int speed, int layer) {
        Image image = Gfx.getImage(imageId);
        int imageWidth = image.getWidth();
        image.getHeight();
        // scrollOffset is static and shared, so every call in a frame advances the same offset.
        // Adding one width back when it reaches minus a width keeps it in (-width, 0] whenever
        // speed is no larger than the width.
        scrollOffset -= speed;
        if (scrollOffset <= -imageWidth) {
            scrollOffset += imageWidth;
        }
        for (int n = 0; n < 5; n++) {
            Gfx.drawImage(imageId, scrollOffset + n * imageWidth + cameraX, y, 36, (byte) 0, layer);
        }

    }

    /**
     * Clears a 176 by 204 area at the camera to black, may draw the goal marker, then draws the
     * stage's background row at the view's top.
     */
    public void drawHud(Graphics g1) {
        g1.setColor(0);
        g1.fillRect(cameraX, cameraY, 176, 204);
        // The marker appears only while atEdge is false, the game has not hidden it and
        // GameScreen.state is 11.
        if (!atEdge && !game.hideGoalMarker && GameScreen.state == 11) {
            switch (game.stage) {
                case 0 : {
                    // Stage 0 derives the spot from the map size with a fixed 24 px tile rather
                    // than tileWidth: a 110 by 15 map puts it at (2600, 288).
                    int tileSize = 24;
                    int goalX = mapSize[0] * tileSize;
                    drawCursor(goalX - 40, mapSize[1] * tileSize - 72);
                }
                break;
                case 1 :
                    drawCursor(2525, 239);
                    break;
                case 2 :
                    drawCursor(1997, 287);
                    break;
                case 3 :
                    drawCursor(2590, 239);
                    break;
                case 4 :
                    drawCursor(2594, 311);
                    break;
                case 10 :
                    drawCursor(2531, 239);
                    break;
                case 25 :
                    drawCursor(2590, 239);
                    break;
                case 23 :
                    drawCursor(2593, 287);
                    break;
                case 24 :
                    drawCursor(2601, 263);
                    break;
                case 5 :
                    drawCursor(2592, 215);
                    break;
                case 6 :
                    drawCursor(2591, 311);
                    break;
                case 7 :
                    drawCursor(2597, 335);
                    break;
                case 8 :
                    drawCursor(2604, 311);
                    break;
                case 9 :
                    drawCursor(2718, 287);
                    break;
                case 11 :
                    drawCursor(2604, 311);
                    break;
            }
        }
        // Image 2, 13 or 14 is chosen by stage; stages not listed, such as 25, get no background
        // row.
        switch (game.stage) {
            default :
                break;
            case 0 :
            case 4 :
            case 6 :
                drawTileRow(2, cameraY, 10, 5, true);
                break;
            case 11 :
                drawTileRow(2, cameraY, 10, 5, true);
                break;
            case 1 :
            case 5 :
            case 9 :
            case 10 :
            case 23 :
                drawTileRow(13, cameraY, 10, 5, true);
                break;
            case 2 :
            case 3 :
            case 7 :
            case 8 :
            case 24 :
                drawTileRow(14, cameraY, 10, 5, true);
                break;
        }
    }

    public void tick() {
    }

    /**
     * Moves the camera so the target sits viewOffsetX, viewOffsetY from the view's top-left,
     * jumping there when within 10 px and otherwise stepping 10 px per call. Example with offset
     * 65 and cameraX 0: target 100 gives 10, 20, 30, then a snap to 35.
     */
    public void followTarget(int tX, int tY) {
        if (Math.abs(tX - (cameraX + viewOffsetX)) <= 10) {
            cameraX = tX - viewOffsetX;
        } else {
            if (tX - cameraX > viewOffsetX) {
                cameraX += 10;
            }
            if (tX - cameraX < viewOffsetX) {
                cameraX -= 10;
            }
        }
        if (Math.abs(tY - (cameraY + viewOffsetY)) <= 10) {
            cameraY = tY - viewOffsetY;
        } else {
            if (tY - cameraY > viewOffsetY) {
                cameraY += 10;
            }
            if (tY - cameraY < viewOffsetY) {
                cameraY -= 10;
            }
        }
        // Bounds here are the fixed ranges 0 to 64 and 0 to 116, not the map size.
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, 64);
        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, 116);

    }

    /**
     * Per-frame camera follow for the player. The view offsets set here persist and are also used
     * by followTarget and snapCamera.
     */
    public void moveCamera(int tX, int tY, boolean facingLeft) {
        // In fixed-view mode the camera is pinned at the origin and no following happens.
        if (game.player.fixedView) {
            viewOffsetX = 60;
            viewOffsetY = 120;
            setCameraPosition(0, 0);
            return;
        } else {
            viewOffsetX = 65;
            viewOffsetY = 160;
        }
        // Facing left, the target is held viewOffsetX from the right edge, so with a 176 px screen
        // and offset 65 it sits 111 px from the left, leaving more room ahead. Either way, gaps
        // within SPRITE_RANGE snap and larger ones close by SPRITE_RANGE per call.
        if (facingLeft) {
            if (Math.abs(tX - (cameraX + screenWidth - viewOffsetX)) <= SPRITE_RANGE) {
                cameraX = tX - (screenWidth - viewOffsetX);
            } else {
                if (tX - cameraX < screenWidth - viewOffsetX) {
                    cameraX -= SPRITE_RANGE;
                }
                if (tX - cameraX > screenWidth - viewOffsetX) {
                    cameraX += SPRITE_RANGE;
                }
            }
        } else if (Math.abs(tX - (cameraX + viewOffsetX)) <= SPRITE_RANGE) {
            cameraX = tX - viewOffsetX;
        } else {
            if (tX - cameraX > viewOffsetX) {
                cameraX += SPRITE_RANGE;
            }
            if (tX - cameraX < viewOffsetX) {
                cameraX -= SPRITE_RANGE;
            }
        }
        // While atEdge is set, minCameraX replaces 0 as the left bound. The right bound keeps the
        // view inside the map's pixel width.
        if (atEdge) {
            cameraX = (short) Math.max(cameraX, minCameraX);
        } else {
            cameraX = (short) Math.max(cameraX, 0);
        }
        cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - screenWidth);
        // Vertical following is skipped when the stage is negative, but the clamp below still
        // applies.
        if (game.stage > -1) {
            if (Math.abs((tY - cameraY) - viewOffsetY) > SPRITE_RANGE) {
                if (tY - cameraY - viewOffsetY >= SPRITE_RANGE) {
                    cameraY += SPRITE_RANGE;
                } else {
                    cameraY -= SPRITE_RANGE;
                }
            } else {
                cameraY = (short) (tY - viewOffsetY);
            }
        }
        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - screenHeight);
    }


    /**
     * Places the target exactly at the view offsets with no easing, then clamps to the same fixed
     * ranges as followTarget.
     */
    public void snapCamera(int pX, int pY) {

        cameraX = pX - viewOffsetX;
        cameraY = (short) (pY - viewOffsetY);
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, 64);
        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, 116);
    }

    /**
     * Steps and draws each row's animation state machine, using row fields 0 to 4 as x, y, kind,
     * state and timer and writing the new state and timer back into the array.
     */
    public void updateSprites(short sprites[][]) {
        if (sprites == null) {
            return;
        }
        short bodyFrames[][] = null;
        short barFrames[][] = null;
        int hitWidth = 0;
        int hitHeight = 0;
        for (int k = 0; k < sprites.length; k++) {
            // Kind 0 cycles through states 0, 1 and 2 using image 49; kind 1 is a rising bar using
            // image 50. Other kinds are skipped by the switch.
            switch (sprites[k][2]) {
                case 0 : {
                    bodyFrames = new short[][]{{0, 0, 23, 34}, {24, 15, 23, 18}, {23, 8, 7, 7}, {31, 7, 6, 8}, {38, 7, 6, 8}};
                    switch (sprites[k][3]) {
                        // State 0 shows the resting frame for 30 frames, then moves to state 1
                        // with the timer reset.
                        case 0 : {
                            Gfx.drawRegion(49, sprites[k][0], sprites[k][1], bodyFrames[1], 36, (byte) 0, 19);
                            if (++sprites[k][4] == 30) {
                                sprites[k][4] = 0;
                                sprites[k][3] = 1;
                            }
                        }
                        break;
                        case 1 : {
                            hitWidth = 23;
                            hitHeight = 34;
                            // Three parts each take four offsets, indexed part * 4 + timer with
                            // the timer at 0 to 3. Part 1 at timer 2 reads index 6, drawing at (x
                            // + 10, y - 9).
                            byte offsetsX[] = {
                                0,
                                -3,
                                2,
                                -1,
                                11,
                                14,
                                10,
                                14,
                                20,
                                18,
                                23,
                                17
                            };
                            byte offsetsY[] = {
                                -21,
                                -17,
                                -14,
                                -8,
                                -13,
                                -12,
                                -9,
                                -5,
                                -17,
                                -16,
                                -8,
                                -5
                            };
                            Gfx.drawRegion(49, sprites[k][0], sprites[k][1], bodyFrames[0], 36, (byte) 0, 19);
                            for (int part = 0; part < 3; part++) {
                                Gfx.drawRegion(49, sprites[k][0] + (offsetsX[part * 4 + sprites[k][4]]), sprites[k][1] + (offsetsY[part * 4 + sprites[k][4]]), bodyFrames[part + 2], 36, (byte) 0, 19);
                            }

                            // After four frames of parts the sprite moves to state 2, which holds
                            // the full body for five frames before returning to state 0.
                            if (++sprites[k][4] == 4) {
                                sprites[k][4] = 0;
                                sprites[k][3] = 2;
                            }
                        }
                        break;
                        case 2 : {
                            hitWidth = 23;
                            hitHeight = 34;
                            Gfx.drawRegion(49, sprites[k][0], sprites[k][1], bodyFrames[0], 36, (byte) 0, 19);
                        }
                        if (++sprites[k][4] == 5) {
                            sprites[k][4] = 0;
                            sprites[k][3] = 0;
                        }
                        break;
                    }
                }
                break;
                case 1 : {
                    // Rows of this table are the bar's top cap, a 10 px segment and its base.
                    barFrames = new short[][]{{0, 0, 7, 13}, {0, 13, 7, 10}, {0, 23, 7, 3}};
                    switch (sprites[k][3]) {
                        case 0 :
                            // State 0 draws only the base and counts 30 frames before rising.
                            if (++sprites[k][4] == 30) {
                                sprites[k][4] = 0;
                                sprites[k][3] = 1;
                            }
                            break;
                        case 1 : {
                            // The height table rises from 1 to 4 segments, holds and falls over 14
                            // frames. At timer 5 the height is 4: segments at y - 3, y - 13, y -
                            // 23 and y - 33, the cap at y - 43, and a hit height of 4 * 10 + 16 =
                            // 56.
                            byte heights[] = {1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 1};
                            hitWidth = 7;
                            hitHeight = heights[sprites[k][4]] * 10 + 16;
                            for (int seg = 0; seg < heights[sprites[k][4]]; seg++) {
                                Gfx.drawRegion(50, sprites[k][0], sprites[k][1] - 3 - seg * 10, barFrames[1], 36, (byte) 0, 19);
                            }

                            Gfx.drawRegion(50, sprites[k][0], sprites[k][1] - 3 - heights[sprites[k][4]] * 10, barFrames[0], 36, (byte) 0, 19);
                            if (++sprites[k][4] == heights.length) {
                                sprites[k][4] = 0;
                                sprites[k][3] = 0;
                            }
                        }
                        break;
                        // State 2 shows a fixed two-segment bar for 10 frames, then returns to
                        // state 0.
                        case 2 :
                            Gfx.drawRegion(50, sprites[k][0], sprites[k][1] - 3 - 0, barFrames[1], 36, (byte) 0, 19);
                            Gfx.drawRegion(50, sprites[k][0], sprites[k][1] - 3 - 10, barFrames[1], 36, (byte) 0, 19);
                            Gfx.drawRegion(50, sprites[k][0], sprites[k][1] - 3 - 20, barFrames[0], 36, (byte) 0, 19);
                            if (++sprites[k][4] == 10) {
                                sprites[k][4] = 0;
                                sprites[k][3] = 0;
                            }
                            break;
                    }
                    // The base is drawn for kind 1 in every state.
                    Gfx.drawRegion(50, sprites[k][0], sprites[k][1], barFrames[2], 36, (byte) 0, 19);
                }
                break;
            }
            // active hazards hurt the player on contact
            if (spawns[k][3] > 0 && sprites[k][2] < 2) {
                // The test reads the state from spawns rather than the argument, which is the same
                // array when called from render. It uses half the player's height, and takeHit(35,
                // 20) runs on every frame the boxes overlap.
                if (Gfx.intersects(game.player.y, game.player.x, game.player.width, game.player.height / 2, spawns[k][0], spawns[k][1], hitWidth, hitHeight)) {
                    game.player.takeHit(35, 20);
                }
            }
        }

    }

    /**
     * Animates the goal marker from GameScreen.animFrame: over each four ticks it shows frame 0
     * twice, then frame 1 twice shifted 1 px right.
     */
    public void drawCursor(int x, int y) {
        int frames[][] = {
            {
                0,
                0,
                29,
                24
            },
            {
                0,
                24,
                29,
                24
            }
        };
        byte frameIndex[] = {
            0,
            0,
            1,
            1
        };
        byte offsetX[] = {
            0,
            0,
            1,
            1
        };
        byte offsetY[] = {
            0,
            0,
            0,
            0
        };
        Gfx.drawFrame(0, x + offsetX[GameScreen.animFrame % 4], y + offsetY[GameScreen.animFrame % 4], frames[frameIndex[GameScreen.animFrame % 4]], 36, (byte) 0, 15);
    }

    /**
     * True with no map, outside the map or on an empty cell, since getTileAt returns -1 for both;
     * otherwise decided by the tile's flag 15 in tileFlags.
     */
    public boolean isFreeAt(int x, int y) {
        if (tileGrid == null) {
            return true;
        }
        if (getTileAt(x, y) == -1 || Gfx.hasFlag(tileFlags[getTileIndex(getTileAt(x, y))], (byte) 15)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as isFreeAt, tested with flag 14.
     */
    public final boolean isBlockedAt(int x, int y) {
        if (tileGrid == null) {
            return true;
        }
        if (getTileAt(x, y) == -1 || Gfx.hasFlag(tileFlags[getTileIndex(getTileAt(x, y))], (byte) 14)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule again, tested with flag 13.
     */
    public boolean isSolidAt(int x, int y) {
        if (tileGrid == null) {
            return true;
        }
        if (getTileAt(x, y) == -1 || Gfx.hasFlag(tileFlags[getTileIndex(getTileAt(x, y))], (byte) 13)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the queries above, no map, outside positions and empty cells all give false. A left
     * door needs flag 12 and transform bits 0.
     */
    public boolean isLeftDoorAt(int x, int y) {
        if (tileGrid == null) {
            return false;
        }
        if (getTileAt(x, y) == -1) {
            return false;
        }
        if (Gfx.hasFlag(tileFlags[getTileIndex(getTileAt(x, y))], (byte) 12) && getTileType(getTileAt(x, y)) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as isLeftDoorAt but requires transform bits 1.
     */
    public boolean isRightDoorAt(int x, int y) {
        if (tileGrid == null) {
            return false;
        }
        if (getTileAt(x, y) == -1) {
            return false;
        }
        if (Gfx.hasFlag(tileFlags[getTileIndex(getTileAt(x, y))], (byte) 12) && getTileType(getTileAt(x, y)) == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * No map, outside positions and empty cells give false; otherwise flag 11 decides.
     */
    public final boolean hasItemAt(int x, int y) {
        if (tileGrid == null) {
            return false;
        }
        byte tile = getTileAt(x, y);
        if (tile == -1) {
            return false;
        }
        if (Gfx.hasFlag(tileFlags[getTileIndex(tile)], (byte) 11)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the visible window of tiles plus one spare column and row in world pixel coordinates.
     */
    public void drawTiles() {
        // The grid is column-major. With 15 rows, 24 px tiles and a camera at (100, 50), the start
        // is 4 * 15 + 2 = 62, and cell 62 draws at (96, 48).
        int startIndex = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
        int cols = screenWidth / tileWidth + 2;
        int rows = screenHeight / tileHeight + 2;

        for (int col = 0; col < cols; col++) {
            int colStart = startIndex + col * mapSize[1];
            // Near the bottom, a run can pass the end of a column into the top of the next one.
            // Positions come from the cell index, so those tiles still land at their true map
            // spot.
            for (int cell = colStart; cell < colStart + rows; cell++) {
                if (cell >= tileGrid.length || cell < 0 || tileGrid[cell] == -1) {
                    continue;
                }
                int tileIndex = getTileIndex(tileGrid[cell]);
                int drawX = (cell / mapSize[1]) * tileWidth;
                int drawY = (cell % mapSize[1]) * tileHeight;
                int transform = 0;
                // The transform passed on is the tile's two type bits, unchanged.
                switch (getTileType(tileGrid[cell])) {
                    case 0 :
                        transform = 0;
                        break;
                    case 1 :
                        transform = 1;
                        break;
                    case 2 :
                        transform = 2;
                        break;
                    case 3 :
                        transform = 3;
                        break;
                }
                // Tile images are addressed as 100 plus the six-bit tile index.
                Gfx.drawTile(100 + tileIndex, drawX, drawY, 0, 0, tileWidth, tileHeight, 20, (byte) transform, 10);
            }

        }
    }

    /**
     * File layout: columns and rows as unsigned bytes, tile width and height as signed bytes, the
     * column-major grid bytes, a short count, then count entries of a length byte, that many name
     * bytes and a short flag word.
     */
    public void loadMap(String s) {
        tileGrid = null;
        tileFlags = null;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/dat/").append(s).toString()));
        try {
            mapSize[0] = toUnsigned(stream.readByte());
            mapSize[1] = toUnsigned(stream.readByte());
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            // The grid is read in column order, matching getTileAt and drawTiles.
            tileGrid = new byte[mapSize[0] * mapSize[1]];
            stream.readFully(tileGrid);
            int count = stream.readShort();
            tileNames = new String[count];
            tileFlags = new short[count];
            for (int n = 0; n < count; n++) {
                byte nameBytes[] = new byte[stream.readByte()];
                stream.readFully(nameBytes);
                tileNames[n] = new String(nameBytes);
                tileFlags[n] = stream.readShort();
            }
            stream.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // bits 6-7 of a tile byte hold its transform
    public static int getTileType(int tile) {
        // Arithmetic shift of a negative byte still isolates the bits: tile byte 0x85 (-123) gives
        // type 2 and index 5.
        return tile >> 6 & 3;
    }

    // bits 0-5 of a tile byte hold its tile index
    public static int getTileIndex(int tile) {
        return tile & 63;
    }

    /**
     * Lets map dimensions run to 255: a stored byte of -1 becomes 255, and 100 stays 100.
     */
    static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result += 256;
        }
        return result;
    }

    public static void setCameraPosition(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public boolean hasHazardAt(int x, int y) {
        if (spawns == null) {
            return false;
        }
        return false;
    }

    /**
     * While shakeTimer is positive, each call decrements it and moves the view 2 px up on odd
     * frameCount values and 2 px down on even ones. The clamp to the map's height runs every call.
     */
    public void updateShake() {
        if (shakeTimer > 0) {
            shakeTimer--;
            cameraY = game.frameCount % 2 != 0 ? (short) (cameraY - 2) : (short) (cameraY + 2);
        }
        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - screenHeight);
    }

    /**
     * Converts pixels to a tile cell, giving -1 outside the map.
     */
    public byte getTileAt(int x, int y) {
        int col = x / tileWidth;
        int row = y / tileHeight;
        // The explicit negative checks are needed because integer division truncates toward zero:
        // x = -5 with 24 px tiles gives column 0.
        if (x < 0 || col >= mapSize[0] || y < 0 || row >= mapSize[1])
        {
            return -1;
        } else {
            int index = col * mapSize[1] + row;
            return tileGrid[index];
        }
    }
    byte levelId = 0;
    byte tileGrid[];
    short tileFlags[];
    /**
     * Map width and height in tiles, as columns then rows.
     */
    static int mapSize[] = new int[2];
    static byte tileWidth;
    static byte tileHeight;
    public static final byte SPRITE_RANGE = 10;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_JUMP = 2;
    public static final byte STATE_HIT = 3;
    public static final byte STATE_DEAD = 4;
    public static final byte STATE_WIN = 5;
    static int screenWidth;
    static int screenHeight;
    /**
     * World-pixel position of the view's top-left, shared by the static helpers.
     */
    static int cameraX;
    static int cameraY;
    boolean atEdge;
    int minCameraX;
    static byte shakeTimer = 0;
    /**
     * Where the followed target is held within the view; moveCamera overwrites both values.
     */
    int viewOffsetX = 45;
    int viewOffsetY = 150;
    String tileNames[];
    short objects[][];
    boolean paused;
    short spawns[][];
    short spawnCount;
    int itemCount;
    GameScene game;
    static int scrollOffset = 0;
}
