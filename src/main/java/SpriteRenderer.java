/*
 * Builds each frame's draw list and later replays it, and it also loads and caches the images that
 * list refers to. Every add method except addText first culls its entry against a 240x320 view
 * offset by TileMap.scrollX and TileMap.scrollY, then copies its arguments into the current slot
 * as shorts and calls advanceSlot. drawEntry switches on a slot's type, draws shapes itself, and
 * hands text and images to drawText and drawSprite. An image id below MAP_BLOCK is an index into
 * imageNames and is loaded lazily into spriteImages. A larger id is a map code into mapImages,
 * which loadMapImages fills from a folder chosen by GameMain.stage.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A per-frame queue of draw commands held in parallel arrays indexed by slot. The add methods fill
 * the slot at writeIndex and append it to drawOrder; drawEntry replays one slot.
 */
public final class SpriteRenderer {
    /**
     * Length of every slot array. writeIndex wraps at this count, so a slot is reused once 300
     * more entries have been added.
     */
    public static final int MAX_ENTRIES = 300;
    /**
     * Slot that the next add method fills. Unlike drawCount it wraps back to 0.
     */
    static int writeIndex = 0;
    /**
     * Holds the slot numbers in the order they were added. Entry k is the slot of the k-th add
     * since drawCount was last reset.
     */
    public static int[] drawOrder = new int[MAX_ENTRIES];
    /**
     * Nothing here bounds this count. It must be reset before it reaches MAX_ENTRIES, or drawOrder
     * overflows.
     */
    public static short drawCount = 0;

    /**
     * srcX, srcY, srcW and srcH hold the source rectangle inside the image, and only image entries
     * use them.
     */
    static short[] srcX = new short[MAX_ENTRIES];
    static short[] srcY = new short[MAX_ENTRIES];
    static short[] srcW = new short[MAX_ENTRIES];
    static short[] srcH = new short[MAX_ENTRIES];
    /**
     * Destination point of the entry, read against its anchor. Like every short field here, it
     * keeps only the low 16 bits of the value passed in.
     */
    static short[] posX = new short[MAX_ENTRIES];
    static short[] posY = new short[MAX_ENTRIES];
    /**
     * Width and height of a shape. For SHAPE_LINE they hold the end point of the line instead.
     */
    static short[] drawW = new short[MAX_ENTRIES];
    static short[] drawH = new short[MAX_ENTRIES];
    /**
     * Corner arc sizes for SHAPE_ROUND_RECT, or the start angle and arc angle in degrees for
     * SHAPE_ARC.
     */
    static short[] arcW = new short[MAX_ENTRIES];
    static short[] arcH = new short[MAX_ENTRIES];
    static short[] depth = new short[MAX_ENTRIES];
    /**
     * An id below MAP_BLOCK indexes spriteImages; a larger one is a map code for getMapImage.
     */
    static short[] imageId = new short[MAX_ENTRIES];
    static int[] anchor = new int[MAX_ENTRIES];
    static int[] color = new int[MAX_ENTRIES];
    static byte[] transform = new byte[MAX_ENTRIES];
    /**
     * Holds one of the SHAPE codes, TYPE_TEXT or TYPE_IMAGE, and decides which branch of drawEntry
     * runs.
     */
    static byte[] type = new byte[MAX_ENTRIES];
    static boolean[] filled = new boolean[MAX_ENTRIES];
    /**
     * The string stays here until drawEntry draws it, and drawEntry then clears it.
     */
    static String[] text = new String[MAX_ENTRIES];
    public static final int UNIT = 20;
    public static final int ANCHOR_BOTTOM_LEFT = (Graphics.BOTTOM | Graphics.LEFT);
    /**
     * The SHAPE codes share the type array with TYPE_TEXT (4) and TYPE_IMAGE (5), so all six
     * values must stay distinct for drawEntry's switch.
     */
    public static final byte SHAPE_ROUND_RECT = 0;
    public static final byte SHAPE_RECT = 1;
    public static final byte SHAPE_ARC = 2;
    public static final byte SHAPE_LINE = 3;
    /**
     * Ten blocks of map tiles. A map code c selects mapImages[c / 100][c % 100], so 305 is tile 5
     * of block 3.
     */
    private static Image[][] mapImages = new Image[10][];
    /**
     * These numbers are the ones that drawSprite translates for drawRegion, and that addFrames
     * flips by XOR with 1.
     */
    public static final byte TRANSFORM_NONE = 0;
    public static final byte TRANSFORM_MIRROR = 1;
    public static final byte TRANSFORM_FLIP_VERTICAL = 2;
    public static final byte TRANSFORM_ROTATE_180 = 3;
    public static final byte TYPE_TEXT = 4;
    public static final byte TYPE_IMAGE = 5;
    public static final int FRAME_SIZE = 20;
    public static final int MAX_SPEED = 5;
    /**
     * Both the threshold that separates map codes from sprite ids and the divisor that splits a
     * map code into block and tile.
     */
    public static final int MAP_BLOCK = 100;
    public static int bagCursorX = 50;
    public static int bagCursorY = 15;
    /**
     * A name's position in this array is its image id, from 0 to 70, and getImage loads it from
     * /images/<name>.png.
     */
    public static final String[] imageNames = {
            "adv1", "adv2", "adv3", "aim", "arraw",    // 0-4
            "bg", "bg2", "bg3", "bg4", "bianfu",       // 5-9
            "boom", "boss1", "boss1zidan", "boss2zidan", "box",     // 10-14
            "button", "cloud", "cloud2", "cloud3", "cp",            // 15-19
            "dead", "diren2zhadan", "diren2zhadan2", "dust", "dust2",    // 20-24
            "enemy1", "enemy3", "enemy6", "food", "grass1",         // 25-29
            "grass2", "hit", "hit2", "interface", "item",           // 30-34
            "logo", "logo2", "long", "map", "menu",                 // 35-39
            "monternet", "number2", "poisonEff", "rim", "role",     // 40-44
            "role2", "role3", "role4", "skill2eff", "skillfire",    // 45-49
            "sp", "t1", "t2", "talkbox", "talkicon",                // 50-54
            "trap1", "trap2", "tree1", "tree2", "boss2",            // 55-59
            "boss2zidan", "changjing2", "boss3", "boss3zidan", "shanguang",  // 60-64
            "skill3eff", "changjing3", "taozi", "xiandou", "shoutao",        // 65-69
            "longzhu"                                                       // 70
    };
    /**
     * CODE_n equals n and matches position n of imageNames.
     */
    public static final byte CODE_0 = 0;
    public static final byte CODE_1 = 1;
    public static final byte CODE_2 = 2;
    public static final byte CODE_3 = 3;
    public static final byte CODE_4 = 4;
    public static final byte CODE_5 = 5;
    public static final byte CODE_6 = 6;
    public static final byte CODE_7 = 7;
    public static final byte CODE_8 = 8;
    public static final byte CODE_9 = 9;
    public static final byte CODE_10 = 10;
    public static final byte CODE_11 = 11;
    public static final byte CODE_12 = 12;
    public static final byte CODE_13 = 13;
    public static final byte CODE_14 = 14;
    public static final byte CODE_15 = 15;
    public static final byte CODE_16 = 16;
    public static final byte CODE_17 = 17;
    public static final byte CODE_18 = 18;
    public static final byte CODE_19 = 19;
    public static final byte CODE_20 = 20;
    public static final byte CODE_21 = 21;
    public static final byte CODE_22 = 22;
    public static final byte CODE_23 = 23;
    public static final byte CODE_24 = 24;
    public static final byte CODE_25 = 25;
    public static final byte CODE_26 = 26;
    public static final byte CODE_27 = 27;
    public static final byte CODE_28 = 28;
    public static final byte CODE_29 = 29;
    public static final byte CODE_30 = 30;
    public static final byte CODE_31 = 31;
    public static final byte CODE_32 = 32;
    public static final byte CODE_33 = 33;
    public static final byte CODE_34 = 34;
    public static final byte CODE_35 = 35;
    public static final byte CODE_36 = 36;
    public static final byte CODE_37 = 37;
    public static final byte CODE_38 = 38;
    public static final byte CODE_39 = 39;
    public static final byte CODE_40 = 40;
    public static final byte CODE_41 = 41;
    public static final byte CODE_42 = 42;
    public static final byte CODE_43 = 43;
    public static final byte CODE_44 = 44;
    public static final byte CODE_45 = 45;
    public static final byte CODE_46 = 46;
    public static final byte CODE_47 = 47;
    public static final byte CODE_48 = 48;
    public static final byte CODE_49 = 49;
    public static final byte CODE_50 = 50;
    public static final byte CODE_51 = 51;
    public static final byte CODE_52 = 52;
    public static final byte CODE_53 = 53;
    public static final byte CODE_54 = 54;
    public static final byte CODE_55 = 55;
    public static final byte CODE_56 = 56;
    public static final byte CODE_57 = 57;
    public static final byte CODE_58 = 58;
    public static final byte CODE_59 = 59;
    public static final byte CODE_60 = 60;
    public static final byte CODE_61 = 61;
    public static final byte CODE_62 = 62;
    public static final byte CODE_63 = 63;
    public static final byte CODE_64 = 64;
    public static final byte CODE_65 = 65;
    public static final byte CODE_66 = 66;
    public static final byte CODE_67 = 67;
    public static final byte CODE_68 = 68;
    public static final byte CODE_69 = 69;
    public static final byte CODE_70 = 70;
    /**
     * Lazy cache by image id. getImageWithEffect can store a transformed copy here, and getImage
     * then keeps returning that copy until clearImage drops it.
     */
    private static Image[] spriteImages = new Image[imageNames.length];
    private static Image[] spriteImagesAlt = new Image[imageNames.length];
    public static final byte ALT_CODE_15 = 15;
    public static final byte ALT_CODE_14 = 14;
    public static final byte ALT_CODE_13 = 13;
    public static final byte ALT_CODE_12 = 12;
    public static final byte ALT_CODE_11 = 11;

    /**
     * With TOP|LEFT, (x, y) is the top-left corner, and the entry counts as visible if its
     * rectangle overlaps the 240x320 view. For example, with scrollX 0, x = -10 and w = 20 pass,
     * because -10 > -20. With BOTTOM|LEFT, y is the bottom edge, so the bottom must lie strictly
     * between 0 and 320 + h on screen. Any other anchor always counts as visible. All tests are
     * strict, so an entry that only touches the edge of the view is culled.
     */
    public static final boolean isOnScreen(int x, int y, int w, int h, int anchor) {
        switch (anchor) {
            case Graphics.TOP | Graphics.LEFT:
                if (x - TileMap.scrollX > -w && x - TileMap.scrollX < 240 && y - TileMap.scrollY > -h && y - TileMap.scrollY < 320) {
                    return true;
                }
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                if (x - TileMap.scrollX > -w && x - TileMap.scrollX < 240 && y - TileMap.scrollY > 0 && y - TileMap.scrollY < 320 + h) {
                    return true;
                }
                break;
            default:
                return true;
        }
        return false;
    }

    /**
     * Every add method writes the whole slot first and calls this last, because after this call
     * writeIndex points at the next slot.
     */
    private static void advanceSlot() {
        drawOrder[drawCount++] = writeIndex;
        if (++writeIndex == MAX_ENTRIES) {
            writeIndex = 0;
        }
    }

    /**
     * Loads /images/<s>.png without caching it. A failed load prints the stack trace and returns
     * null.
     */
    public static Image loadImage(String s) {
        try {
            return Image.createImage("/images/" + s + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image loadImageRegion(String s, int x, int y, int w, int h, int transform) {
        try {
            // If loadImage returned null, createImage throws as well, and the catch turns that
            // into null too.
            return Image.createImage(loadImage(s), x, y, w, h, transform);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fills one block of mapImages, one tile per name in files, and always returns null, so
     * callers read the tiles through getMapImage. A tile whose load throws IOException stays null.
     */
    public static Image[] loadMapImages(String[] files, int block) {
        // Dropping the old array first leaves its images unreachable before the new ones are
        // loaded.
        mapImages[block] = null;
        mapImages[block] = new Image[files.length];
        for (int i = 0; i < files.length; i++) {
            try {
                // Stages 3 and 23 load from map2, stages 8, 11, 24 and 25 load from map3, and
                // every other stage loads from map.
                switch (GameMain.stage) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                        mapImages[block][i] = Image.createImage("/images/map/" + files[i] + ".png");
                        break;
                    case 3:
                    case 23:
                        mapImages[block][i] = Image.createImage("/images/map2/" + files[i] + ".png");
                        break;
                    case 8:
                    case 11:
                    case 24:
                    case 25:
                        mapImages[block][i] = Image.createImage("/images/map3/" + files[i] + ".png");
                        break;
                    default:
                        mapImages[block][i] = Image.createImage("/images/map/" + files[i] + ".png");
                        break;
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * A failed load leaves the cache slot null and returns null, so the next call tries again. An
     * index outside 0 to 70 throws before the try is reached.
     */
    public static Image getImage(int index) {
        Image img = spriteImages[index];
        if (img == null) {
            try {
                spriteImages[index] = Image.createImage("/images/" + imageNames[index] + ".png");
                img = spriteImages[index];
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return img;
    }

    /**
     * A transform is applied only when the cache slot is empty on entry. If the image is already
     * cached, that image is returned whatever transform is asked for. For example, with slot 7
     * empty and MIRROR, the plain image loads and is then replaced by a mirrored copy, and later
     * getImage(7) calls return the mirrored copy. TRANSFORM_NONE or an unknown code returns the
     * plain image, and a failed load returns null.
     */
    public static Image getImageWithEffect(int index, int transform) {
        Image img = spriteImages[index];
        if (img == null && (img = getImage(index)) != null) {
            switch (transform) {
                case TRANSFORM_NONE:
                    return img;
                case TRANSFORM_MIRROR:
                    spriteImages[index] = mirrorImage(img);
                    break;
                case TRANSFORM_FLIP_VERTICAL:
                    spriteImages[index] = flipImageVertically(img);
                    break;
                case TRANSFORM_ROTATE_180:
                    spriteImages[index] = rotateImage180(img);
                    break;
            }
        }
        return spriteImages[index];
    }

    /**
     * For example, 412 gives tile 12 of block 4. The second argument plays no part in the result.
     */
    public static Image getMapImage(int mapCode, int unused) {
        return mapImages[mapCode / MAP_BLOCK][mapCode % MAP_BLOCK];
    }

    public static Image mirrorImage(Image img) {
        // Transform 2 is the MIDP TRANS_MIRROR, which mirrors the image left to right.
        return Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), 2);
    }

    public static Image flipImageVertically(Image img) {
        // Transform 1 is the MIDP TRANS_MIRROR_ROT180, which gives an upside-down copy.
        return Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), 1);
    }

    public static Image rotateImage180(Image img) {
        return Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), 3);
    }

    /**
     * Text is never culled. It is drawn only when type is TYPE_TEXT.
     */
    public static void addText(byte type, String str, int x, int y, int anchor, int color, int depth) {
        text[writeIndex] = str;
        SpriteRenderer.type[writeIndex] = type;
        posX[writeIndex] = (short) x;
        posY[writeIndex] = (short) y;
        SpriteRenderer.anchor[writeIndex] = anchor;
        SpriteRenderer.color[writeIndex] = color;
        SpriteRenderer.depth[writeIndex] = (short) depth;
        advanceSlot();
    }

    /**
     * The only add method that writes arcW and arcH, so it is the one to use for SHAPE_ROUND_RECT
     * and SHAPE_ARC.
     */
    public static void addShapeEx(byte type, int x, int y, int w, int h, int arcWidth, int arcHeight, boolean filled, int anchor, int color, int depth) {
        if (isOnScreen(x, y, w, h, anchor)) {
            SpriteRenderer.type[writeIndex] = type;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            drawW[writeIndex] = (short) w;
            drawH[writeIndex] = (short) h;
            arcW[writeIndex] = (short) arcWidth;
            arcH[writeIndex] = (short) arcHeight;
            SpriteRenderer.filled[writeIndex] = filled;
            SpriteRenderer.anchor[writeIndex] = anchor;
            SpriteRenderer.color[writeIndex] = color;
            SpriteRenderer.depth[writeIndex] = (short) depth;
            advanceSlot();
        }
    }

    /**
     * Writes no arc or fill values, which fits SHAPE_LINE because drawing a line reads neither of
     * them.
     */
    public static void addShape(byte type, int x, int y, int w, int h, int anchor, int color, int depth) {
        if (isOnScreen(x, y, w, h, anchor)) {
            SpriteRenderer.type[writeIndex] = type;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            drawW[writeIndex] = (short) w;
            drawH[writeIndex] = (short) h;
            SpriteRenderer.anchor[writeIndex] = anchor;
            SpriteRenderer.color[writeIndex] = color;
            SpriteRenderer.depth[writeIndex] = (short) depth;
            advanceSlot();
        }
    }

    /**
     * Writes the fill flag but no arc values, so it is meant for SHAPE_RECT.
     */
    public static void addFilledShape(byte type, int x, int y, int w, int h, boolean filled, int anchor, int color, int depth) {
        if (isOnScreen(x, y, w, h, anchor)) {
            SpriteRenderer.type[writeIndex] = type;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            drawW[writeIndex] = (short) w;
            drawH[writeIndex] = (short) h;
            SpriteRenderer.anchor[writeIndex] = anchor;
            SpriteRenderer.color[writeIndex] = color;
            SpriteRenderer.filled[writeIndex] = filled;
            SpriteRenderer.depth[writeIndex] = (short) depth;
            advanceSlot();
        }
    }

    /**
     * Queues the whole image, with a source rectangle that covers all of it. getImage must succeed
     * for this id, because a null image throws at getWidth here.
     */
    public static void addImage(int id, int x, int y, int anchor, byte transform, int depth) {
        if (isOnScreen(x, y, getImage(id).getWidth(), getImage(id).getHeight(), anchor)) {
            imageId[writeIndex] = (short) id;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            srcX[writeIndex] = 0;
            srcY[writeIndex] = 0;
            srcW[writeIndex] = (short) getImage(id).getWidth();
            srcH[writeIndex] = (short) getImage(id).getHeight();
            SpriteRenderer.anchor[writeIndex] = anchor;
            SpriteRenderer.transform[writeIndex] = transform;
            SpriteRenderer.depth[writeIndex] = (short) depth;
            // TYPE_IMAGE marks a sprite entry for drawEntry.
            type[writeIndex] = SpriteRenderer.TYPE_IMAGE;
            advanceSlot();
        }
    }

    /**
     * Culls by the source size sw by sh, because drawRegion draws the region at that size.
     */
    public static void addSpriteRegion(int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, byte transform, int depth) {
        if (isOnScreen(x, y, sw, sh, anchor)) {
            imageId[writeIndex] = (short) id;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            srcX[writeIndex] = (short) sx;
            srcY[writeIndex] = (short) sy;
            srcW[writeIndex] = (short) sw;
            srcH[writeIndex] = (short) sh;
            SpriteRenderer.anchor[writeIndex] = anchor;
            SpriteRenderer.transform[writeIndex] = transform;
            SpriteRenderer.depth[writeIndex] = (short) depth;
            type[writeIndex] = SpriteRenderer.TYPE_IMAGE;
            advanceSlot();
        }
    }

    /**
     * region holds x, y, width and height as signed bytes. Unlike addFrames, these are not passed
     * through unsignedByte, so a byte above 127 reads as negative.
     */
    public static void addSpriteBytes(int id, int x, int y, byte[] region, int anchor, byte transform, int depth) {
        if (isOnScreen(x, y, region[2], region[3], anchor)) {
            imageId[writeIndex] = (short) id;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            srcX[writeIndex] = region[0];
            srcY[writeIndex] = region[1];
            srcW[writeIndex] = region[2];
            srcH[writeIndex] = region[3];
            SpriteRenderer.anchor[writeIndex] = anchor;
            SpriteRenderer.transform[writeIndex] = transform;
            SpriteRenderer.depth[writeIndex] = (short) depth;
            type[writeIndex] = SpriteRenderer.TYPE_IMAGE;
            advanceSlot();
        }
    }

    /**
     * Same as addSpriteBytes, but region holds shorts, so it can cover source rectangles larger
     * than 127.
     */
    public static void addSpriteShorts(int id, int x, int y, short[] region, int anchor, byte transform, int depth) {
        if (isOnScreen(x, y, region[2], region[3], anchor)) {
            imageId[writeIndex] = (short) id;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            srcX[writeIndex] = region[0];
            srcY[writeIndex] = region[1];
            srcW[writeIndex] = region[2];
            srcH[writeIndex] = region[3];
            SpriteRenderer.anchor[writeIndex] = anchor;
            SpriteRenderer.transform[writeIndex] = transform;
            SpriteRenderer.depth[writeIndex] = (short) depth;
            type[writeIndex] = SpriteRenderer.TYPE_IMAGE;
            advanceSlot();
        }
    }

    /**
     * The int region values are cast to short, so each must fit in 16 bits.
     */
    public static void addImageRegion(int id, int x, int y, int[] region, int anchor, byte transform, int depth) {
        if (isOnScreen(x, y, region[2], region[3], anchor)) {
            imageId[writeIndex] = (short) id;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            srcX[writeIndex] = (short) region[0];
            srcY[writeIndex] = (short) region[1];
            srcW[writeIndex] = (short) region[2];
            srcH[writeIndex] = (short) region[3];
            SpriteRenderer.anchor[writeIndex] = anchor;
            SpriteRenderer.transform[writeIndex] = transform;
            SpriteRenderer.depth[writeIndex] = (short) depth;
            type[writeIndex] = SpriteRenderer.TYPE_IMAGE;
            advanceSlot();
        }
    }

    /**
     * A slot whose type matches no case draws nothing.
     */
    public static void drawEntry(Graphics g, int idx) {
        int y;
        switch (type[idx]) {
            case SHAPE_ROUND_RECT:
                y = posY[idx];
                // Any anchor other than TOP|LEFT treats posY as the bottom edge. For example, posY
                // 200 with drawH 30 draws from a top edge at 170. x is always used as the left
                // edge.
                if (anchor[idx] != (Graphics.TOP | Graphics.LEFT)) {
                    y = posY[idx] - drawH[idx];
                }
                g.setColor(color[idx]);
                if (filled[idx]) {
                    g.fillRoundRect(posX[idx], y, drawW[idx], drawH[idx], arcW[idx], arcH[idx]);
                } else {
                    g.drawRoundRect(posX[idx], y, drawW[idx], drawH[idx], arcW[idx], arcH[idx]);
                }
                return;
            case SHAPE_RECT:
                y = posY[idx];
                if (anchor[idx] != (Graphics.TOP | Graphics.LEFT)) {
                    y = posY[idx] - drawH[idx];
                }
                g.setColor(color[idx]);
                if (filled[idx]) {
                    g.fillRect(posX[idx], y, drawW[idx], drawH[idx]);
                } else {
                    g.drawRect(posX[idx], y, drawW[idx], drawH[idx]);
                }
                return;
            case SHAPE_ARC:
                y = posY[idx];
                if (anchor[idx] != (Graphics.TOP | Graphics.LEFT)) {
                    y = posY[idx] - drawH[idx];
                }
                g.setColor(color[idx]);
                if (filled[idx]) {
                    g.fillArc(posX[idx], y, drawW[idx], drawH[idx], arcW[idx], arcH[idx]);
                } else {
                    g.drawArc(posX[idx], y, drawW[idx], drawH[idx], arcW[idx], arcH[idx]);
                }
                break;
            case SHAPE_LINE:
                g.setColor(color[idx]);
                // drawW and drawH are used here as the end point of the line, not as a size.
                g.drawLine(posX[idx], posY[idx], drawW[idx], drawH[idx]);
                return;
            case TYPE_TEXT:
                drawText(g, text[idx], posX[idx], posY[idx], anchor[idx], color[idx]);
                // Clearing the string releases it after drawing, and addText must fill the slot
                // again before it can be drawn again.
                text[idx] = null;
                return;
            case TYPE_IMAGE:
                // drawSprite culls again and clips the source rectangle, so a slot added earlier
                // is still checked against the current scroll.
                drawSprite(g, imageId[idx], posX[idx], posY[idx], srcX[idx], srcY[idx], srcW[idx], srcH[idx], anchor[idx], transform[idx]);
                return;
        }
    }

    public static void drawText(Graphics g, String str, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * The image for id must already be loadable: a null image throws at getWidth.
     */
    public static void drawSprite(Graphics g, int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, int transform) {
        Image img = id >= MAP_BLOCK ? getMapImage(id, 0) : getImage(id);
        if (isOnScreen(x, y, sw, sh, anchor)) {
            // Maps this class's transform codes to drawRegion's: MIRROR to 2 (TRANS_MIRROR),
            // FLIP_VERTICAL to 1 (TRANS_MIRROR_ROT180) and ROTATE_180 to 3 (TRANS_ROT180). Any other code draws
            // untransformed.
            int regionTransform = 0;
            switch (transform) {
                case TRANSFORM_MIRROR:
                    regionTransform = 2;
                    break;
                case TRANSFORM_FLIP_VERTICAL:
                    regionTransform = 1;
                    break;
                case TRANSFORM_ROTATE_180:
                    regionTransform = 3;
                    break;
            }
            // A region that reaches or passes the image edge is cut back to it. For example, an
            // image 64 wide with sx 48 and sw 32 gives 80 >= 64, so sw becomes 16.
            if (sx + sw >= img.getWidth()) {
                sw = img.getWidth() - sx;
            }
            if (sy + sh >= img.getHeight()) {
                sh = img.getHeight() - sy;
            }
            // After clipping, an empty region or one with a negative origin is skipped instead of
            // being passed to drawRegion.
            if (sw <= 0 || sh <= 0 || sx < 0 || sy < 0) {
                return;
            }
            g.drawRegion(img, sx, sy, sw, sh, regionTransform, x, y, anchor);
        }
    }

    /**
     * The next getImage call reloads the file, so any transformed copy stored by
     * getImageWithEffect is lost.
     */
    public static void clearImage(int index) {
        spriteImages[index] = null;
    }

    /**
     * Clears every sprite image but leaves the map tiles in mapImages alone.
     */
    public static void clearCache() {
        for (int i = 0; i < spriteImages.length; i++) {
            clearImage(i);
        }
    }

    /**
     * frameData is a list of 5-byte records: keyframe index, x offset, y offset, mirrored x offset
     * and transform. Its length must be a multiple of 5. For example, the record {2, 10, -5, 30,
     * 0} draws keyframes[2] at (x+10, y-5) with transform 0. When flipped is true, the same record
     * draws at (x+30, y-5) with transform 1. The keyframe rectangle values are read as unsigned,
     * from 0 to 255, while the offsets stay signed.
     */
    public static void addFrames(byte id, int x, int y, boolean flipped, byte[][] keyframes, byte[] frameData, int depth) {
        for (int i = 0; i < frameData.length; i += 5) {
            int keyIdx = unsignedByte(frameData[i]);
            // Every part is anchored BOTTOM|LEFT. Flipping XORs the transform with 1, swapping NONE
            // with MIRROR and FLIP_VERTICAL with ROTATE_180.
            addSpriteRegion(id, x + frameData[i + (flipped ? 3 : 1)], y + frameData[i + 2],
                    unsignedByte(keyframes[keyIdx][0]), unsignedByte(keyframes[keyIdx][1]), unsignedByte(keyframes[keyIdx][2]), unsignedByte(keyframes[keyIdx][3]),
                    Graphics.BOTTOM | Graphics.LEFT, flipped ? (byte) (frameData[i + 4] ^ TRANSFORM_MIRROR) : frameData[i + 4], depth);
        }
    }

    /**
     * The shift is arithmetic, so bits are numbered from 0 at the lowest bit. For example, value
     * 10 (binary 1010) gives true for bit 1 and false for bit 0.
     */
    public static boolean testBit(short value, byte bit) {
        return (value >> bit & 1) == 1;
    }

    /**
     * Reads the byte as 0 to 255. For example, -1 becomes 255, and 127 stays 127.
     */
    public static int unsignedByte(byte b) {
        int result = b;
        if (b < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Both y values are bottom edges, as with BOTTOM|LEFT, and are turned into top edges by
     * subtracting the height. The comparisons are inclusive, so rectangles that only share an edge
     * still count. For example, (0,10,10,10) and (10,10,5,5) touch only along x = 10, and the
     * method returns true.
     */
    public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        ay -= ah;
        by -= bh;
        return ax <= bx + bw && bx <= ax + aw && ay <= by + bh && by <= ay + ah;
    }
}
