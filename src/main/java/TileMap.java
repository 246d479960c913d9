/*
 * Loads a layered tile map from a binary resource and draws it, while keeping a per-cell set of
 * flag bits on one chosen layer that callers can test and clear by cell or by pixel. load reads
 * image names, then a shared table of short pairs, then each layer's header and entries into
 * tiles; positions, offsets, sizes and dimensions are all stored as indexes into that pair table.
 * Grid layers (type 1) are drawn cell by cell through getCellAttr, and object layers (type 2)
 * rectangle by rectangle through getObjectAttr. Each method first compares a static token with an
 * entry of Guard.keys and returns a default value if they differ. load must run before the other
 * calls, and after release only a new load makes them usable again.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Indexed by the image byte stored in each cell or object entry, in the order the names appear
     * in the file.
     */
    private Image[] images;
    /**
     * Pairs of shorts, used as x/y offsets, width/height sizes or cols/rows counts; layer headers
     * and entries store indexes into this table, not the values themselves.
     */
    private short[][] tileTable;
    private DataInputStream stream;
    /**
     * Per layer, [0] is the header (type, then pair-table indexes) and [1] is the flat entry
     * array, whose stride depends on the layer type and on whether it is the active layer.
     */
    private short[][][] tiles;
    /**
     * Total layer count in the file; the cellCount - layers layers after the drawable ones are
     * read only as flag bits.
     */
    private int cellCount;
    public int layers;
    public int activeLayer;
    public static int checkToken14 = 57643;
    public static int checkToken15 = 15211;
    public static int checkToken16 = 28088;
    public static int checkToken17 = 28088;

    public final void release() {
        if (checkToken16 != Guard.keys[16]) {
            return;
        }
        images = null;
        tileTable = null;
        tiles = null;
        System.gc();
    }

    public final void load(String path, int cells, int layerCount, int activeIndex) {
        if (checkToken14 != Guard.keys[14]) {
            return;
        }
        try {
            // Limits the flag layers to 15 so their bits 0..14 fit in a positive short; for
            // example, cells 5 with layerCount 3 gives two flag layers, bits 0 and 1.
            if (cells - layerCount > 15 || activeIndex >= layerCount || cells < 0 || layerCount < 0 || activeIndex < 0) {
                throw new IllegalArgumentException();
            }
            activeLayer = activeIndex;
            cellCount = cells;
            layers = layerCount;
            stream = new DataInputStream(getClass().getResourceAsStream(path));
            stream.skipBytes(10);
            short imageCount = readByte(stream);
            images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                String name = "";
                // Each image record is one skipped byte, a name-length byte and six skipped bytes,
                // then that many little-endian 16-bit characters.
                stream.skipBytes(1);
                short nameLen = readByte(stream);
                stream.skipBytes(6);
                for (int k = 0; k < nameLen; k++) {
                    name += (char) readShort(stream);
                }
                // loadImage catches IOException, so an image that fails to load leaves a null slot
                // and loading carries on.
                loadImage("/" + name + ".png", i);
            }
            tileTable = new short[readShort(stream)][2];
            for (int i = 0; i < tileTable.length; i++) {
                tileTable[i][0] = readShort(stream);
                tileTable[i][1] = readShort(stream);
            }
            stream.skip(1L);
            tiles = new short[layers][][];
            for (int i = 0; i < layers; i++) {
                short type = readByte(stream);
                tiles[i] = new short[2][];
                // The high nibble of the type byte selects the layer kind: 32 is a grid, 64 is an
                // object layer.
                if ((type & 240) == 32) {
                    // Grid header is type 1, then indexes of the layer offset pair, the cell size
                    // pair and the cols/rows pair, in that order, as the getters below read them.
                    tiles[i][0] = new short[4];
                    tiles[i][0][0] = 1;
                    for (int k = 0; k < 3; k++) {
                        tiles[i][0][k + 1] = readShort(stream);
                    }
                    short count = readShort(stream);
                    // Only the active layer gets a third short per cell, starting at 0, to hold
                    // flag bits; so its stride is 3, while other grid layers use a stride of 2.
                    if (i == activeLayer) {
                        tiles[i][1] = new short[3 * count];
                        int j = 0;
                        for (int m = 0; m < count; m++) {
                            stream.skip(1L);
                            tiles[i][1][j++] = readByte(stream);
                            tiles[i][1][j++] = readShort(stream);
                            tiles[i][1][j++] = 0;
                        }
                        continue;
                    }
                    tiles[i][1] = new short[2 * count];
                    int j = 0;
                    for (int m = 0; m < count; m++) {
                        stream.skip(1L);
                        tiles[i][1][j++] = readByte(stream);
                        tiles[i][1][j++] = readShort(stream);
                    }
                    continue;
                }
                // A type byte with any other high nibble leaves both parts of this layer unset and
                // reads nothing more for it.
                if ((type & 240) != 64) {
                    continue;
                }
                // Object header is type 2, then the index of the layer offset pair and one more
                // pair index, which getSize reads.
                tiles[i][0] = new short[3];
                tiles[i][0][0] = 2;
                for (int k = 0; k < 2; k++) {
                    tiles[i][0][k + 1] = readShort(stream);
                }
                short count = readShort(stream);
                tiles[i][1] = new short[4 * count];
                int j = 0;
                // Each object entry holds its image byte, then pair indexes for its position, its
                // source offset inside the image and its size.
                for (int m = 0; m < count; m++) {
                    stream.skip(1L);
                    tiles[i][1][j++] = readByte(stream);
                    tiles[i][1][j++] = readShort(stream);
                    tiles[i][1][j++] = readShort(stream);
                    tiles[i][1][j++] = readShort(stream);
                }
            }
            // Each remaining layer sets one flag bit on the active layer's cells.
            for (int i = 0; i < cellCount - layers; i++) {
                stream.skip(7L);
                short count = readShort(stream);
                for (int k = 0; k < count; k++) {
                    stream.skip(1L);
                    // Entry k of flag layer i is matched to the k-th cell of the active layer, so
                    // both layers must list cells in the same row-major order. A byte other than
                    // 255 adds bit i, so flag layer 1 adds 2.
                    if (readByte(stream) != 255) {
                        tiles[activeLayer][1][k * 3 + 2] += (short) power(2, i);
                    }
                    stream.skip(2L);
                }
            }
            stream.close();
            System.gc();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            System.out.println("fuck, call TK");
        }
    }

    public final Image getImage(int index) {
        if (checkToken16 != Guard.keys[16]) {
            return null;
        }
        return images[index];
    }

    public final boolean clearFlagAtPixel(int x, int y, int flag) {
        if (checkToken16 != Guard.keys[16]) {
            return false;
        }
        // The y coordinate gives the row and x gives the column, matching clearFlag's (row, col)
        // order.
        return clearFlag(pixelToCell(y, getOffsetY(activeLayer), getCellHeight(activeLayer)), pixelToCell(x, getOffsetX(activeLayer), getCellWidth(activeLayer)), flag);
    }

    // A pixel coordinate is made relative to the layer offset and divided by the cell size,
    // rounding down, so a point left of or above the layer gives a negative row or column, which
    // the flag calls reject.
    private static int pixelToCell(int pixel, int offset, int cellSize) {
        // With offset 8 and cell size 16, pixel 8 gives 16/16-1 = 0, pixel 24 gives 1, and pixel 7
        // gives 15/16-1 = -1.
        return (pixel - offset + cellSize) / cellSize - 1;
    }

    private boolean clearFlag(int row, int col, int flag) {
        if (checkToken17 != Guard.keys[17]) {
            return false;
        }
        // Flags must be 0..14, matching the at most 15 flag layers allowed by load; out-of-range
        // input changes nothing and returns false.
        if (row < 0 || row >= getRows(activeLayer) || col < 0 || col >= getCols(activeLayer) || flag < 0 || flag >= 15) {
            return false;
        }
        // Cells are stored row-major with stride 3; with 10 columns, row 2 col 4 gives 60 + 12 =
        // 72, so the flag short is at 74.
        int idx = getCols(activeLayer) * 3 * row + col * 3;
        tiles[activeLayer][1][idx + 2] &= ~power(2, flag);
        return true;
    }

    public final boolean testFlag(int row, int col, int flag) {
        if (checkToken16 != Guard.keys[16]) {
            return false;
        }
        if (row < 0 || row >= getRows(activeLayer) || col < 0 || col >= getCols(activeLayer) || flag < 0 || flag >= 15) {
            return false;
        }
        int idx = getCols(activeLayer) * 3 * row + col * 3;
        // Tests only the single bit, so other flags set on the same cell do not affect the result.
        if ((tiles[activeLayer][1][idx + 2] & power(2, flag)) != 0) {
            return true;
        }
        return false;
    }

    public final boolean testFlagAtPixel(int x, int y, int flag) {
        if (checkToken15 != Guard.keys[15]) {
            return false;
        }
        return testFlag(pixelToCell(y, getOffsetY(activeLayer), getCellHeight(activeLayer)), pixelToCell(x, getOffsetX(activeLayer), getCellWidth(activeLayer)), flag);
    }

    public final short getCell(int row, int col) {
        if (checkToken17 != Guard.keys[17]) {
            return 0;
        }
        if (row < 0 || row >= getRows(activeLayer) || col < 0 || col >= getCols(activeLayer)) {
            // -1 can never be a stored flag value, because bits 0..14 only form values 0..32767,
            // so callers can tell an out-of-range cell apart.
            return -1;
        }
        int idx = getCols(activeLayer) * 3 * row + col * 3;
        return tiles[activeLayer][1][idx + 2];
    }

    public final short getSize(int type) {
        if (checkToken14 != Guard.keys[14]) {
            return 0;
        }
        // A grid layer returns its total pixel width (cell width times columns); an object layer
        // returns the first value of the pair named by its second header index; any other type
        // returns -1.
        switch (getType(type)) {
            case 1: 
                return (short) (getCellWidth(type) * getCols(type));
            case 2: 
                return tileTable[tiles[type][0][2]][0];
        }
        return -1;
    }

    public final short getRows(int layer) {
        if (checkToken15 != Guard.keys[15]) {
            return 0;
        }
        if (getType(layer) == 1) {
            // Rows are the second value of the cols/rows pair; getCols reads the first.
            return tileTable[tiles[layer][0][3]][1];
        }
        return -1;
    }

    public final short getCols(int layer) {
        if (checkToken17 != Guard.keys[17]) {
            return 0;
        }
        if (getType(layer) == 1) {
            return tileTable[tiles[layer][0][3]][0];
        }
        return -1;
    }

    public final short getCellWidth(int layer) {
        if (checkToken15 != Guard.keys[15]) {
            return 0;
        }
        if (getType(layer) == 1) {
            return tileTable[tiles[layer][0][2]][0];
        }
        return -1;
    }

    public final short getCellHeight(int layer) {
        if (checkToken15 != Guard.keys[15]) {
            return 0;
        }
        if (getType(layer) == 1) {
            return tileTable[tiles[layer][0][2]][1];
        }
        return -1;
    }

    private short getType(int layer) {
        if (checkToken17 != Guard.keys[17]) {
            return 0;
        }
        return tiles[layer][0][0];
    }

    private short getOffsetX(int layer) {
        if (checkToken15 != Guard.keys[15]) {
            return 0;
        }
        return tileTable[tiles[layer][0][1]][0];
    }

    private short getOffsetY(int layer) {
        if (checkToken14 != Guard.keys[14]) {
            return 0;
        }
        return tileTable[tiles[layer][0][1]][1];
    }

    public final void paintLayer(Graphics g, int layer) {
        if (checkToken14 != Guard.keys[14]) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        switch (getType(layer)) {
            case 1: 
                int startRow = 0;
                int endRow;
                // Only rows inside the clip are visited; with offset 0, clipY 40, height 100 and
                // cell height 16, rows 2 through 8 are drawn (end 9 is exclusive).
                if (getOffsetY(layer) < clipY) {
                    startRow = (clipY - getOffsetY(layer)) / getCellHeight(layer);
                    endRow = (clipY - getOffsetY(layer) + clipHeight) / getCellHeight(layer) + 1;
                } else {
                    endRow = clipHeight / getCellHeight(layer) + 1;
                }
                // The end is clamped to the layer's real size, so a large clip cannot index past
                // the grid.
                if (endRow > getRows(layer)) {
                    endRow = getRows(layer);
                }
                int startCol = 0;
                int endCol;
                if (getOffsetX(layer) < clipX) {
                    startCol = (clipX - getOffsetX(layer)) / getCellWidth(layer);
                    endCol = (clipX - getOffsetX(layer) + clipWidth) / getCellWidth(layer) + 1;
                } else {
                    endCol = clipWidth / getCellWidth(layer) + 1;
                }
                if (endCol > getCols(layer)) {
                    endCol = getCols(layer);
                }
                // Drawing starts at the pixel position of the first visible cell, not at the layer
                // origin, so x and y stay aligned with row and col.
                int originX = getOffsetX(layer) + startCol * getCellWidth(layer);
                int originY = getOffsetY(layer) + startRow * getCellHeight(layer);
                int x = originX;
                int y = originY;
                for (int row = startRow; row < endRow; row++) {
                    for (int col = startCol; col < endCol; col++) {
                        // Image index 255 marks an empty cell, which is skipped.
                        if (getCellAttr(row, col, layer, 30000) != 255) {
                            // The image is clipped to one cell and shifted by its source offset,
                            // so only that cell-sized window of a shared image shows.
                            g.setClip(x, y, getCellWidth(layer), getCellHeight(layer));
                            g.drawImage(images[getCellAttr(row, col, layer, 30000)], x - getCellAttr(row, col, layer, 30001), y - getCellAttr(row, col, layer, 30002), Graphics.TOP | Graphics.LEFT);
                        }
                        x += getCellWidth(layer);
                    }
                    x = originX;
                    y += getCellHeight(layer);
                }
                break;
            case 2: 
                for (int obj = 0; obj < tiles[layer][1].length / 4; obj++) {
                    int objX = getObjectAttr(layer, obj, 30003) + getOffsetX(layer);
                    int objY = getObjectAttr(layer, obj, 30004) + getOffsetY(layer);
                    short objW = getObjectAttr(layer, obj, 30005);
                    short objH = getObjectAttr(layer, obj, 30006);
                    // Objects whose rectangle lies wholly outside the caller's clip are skipped
                    // before any drawing.
                    if (objX > clipX + clipWidth || objX + objW < clipX || objY > clipY + clipHeight || objY + objH < clipY) {
                        continue;
                    }
                    short offX = getObjectAttr(layer, obj, 30001);
                    short offY = getObjectAttr(layer, obj, 30002);
                    short imageIdx = getObjectAttr(layer, obj, 30000);
                    g.setClip(objX, objY, objW, objH);
                    g.drawImage(images[imageIdx], objX - offX, objY - offY, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
        // Restores the caller's clip, which the per-cell or per-object setClip calls replaced.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void loadImage(String path, int index) {
        if (checkToken14 != Guard.keys[14]) {
            return;
        }
        try {
            images[index] = Image.createImage(path);
        } catch (IOException ex) {
            System.out.println("read image error : " + path);
        }
    }

    private static short readByte(DataInputStream stream) throws IOException {
        if (checkToken15 != Guard.keys[15]) {
            return 0;
        }
        return (short) stream.readUnsignedByte();
    }

    // Reads a little-endian 16-bit value.
    public static short readShort(DataInputStream stream) throws IOException {
        if (checkToken17 != Guard.keys[17]) {
            return 0;
        }
        byte[] bytes = new byte[2];
        stream.readFully(bytes, 0, 2);
        // Low byte first: bytes 0x34, 0x12 give 0x1234. A high byte of 0x80 or more gives a
        // negative short.
        return (short) (bytes[0] & 255 | bytes[1] << 8 & 65280);
    }

    private short getCellAttr(int row, int col, int layer, int attr) {
        if (checkToken15 != Guard.keys[15]) {
            return 0;
        }
        if (getType(layer) != 1) {
            return -1;
        }
        int idx;
        if (layer == activeLayer) {
            // The stride must match how load stored this layer: 3 for the active layer because of
            // its flag short, 2 for the others.
            idx = getCols(layer) * 3 * row + col * 3;
        } else {
            idx = getCols(layer) * 2 * row + col * 2;
        }
        switch (attr) {
            case 30000: 
                return tiles[layer][1][idx];
            // 30001 and 30002 return the x and y of the cell's source offset inside its image;
            // 30000 returns the raw image index.
            case 30001: 
                return tileTable[tiles[layer][1][idx + 1]][0];
            case 30002: 
                return tileTable[tiles[layer][1][idx + 1]][1];
        }
        return -2;
    }

    private short getObjectAttr(int layer, int obj, int attr) {
        if (checkToken16 != Guard.keys[16]) {
            return 0;
        }
        if (getType(layer) != 2) {
            return -1;
        }
        switch (attr) {
            case 30000: 
                return tiles[layer][1][obj * 4];
            case 30001: 
                return tileTable[tiles[layer][1][obj * 4 + 2]][0];
            case 30002: 
                return tileTable[tiles[layer][1][obj * 4 + 2]][1];
            // 30003/30004 are the object position relative to the layer offset, and 30005/30006
            // are its width and height.
            case 30003: 
                return tileTable[tiles[layer][1][obj * 4 + 1]][0];
            case 30004: 
                return tileTable[tiles[layer][1][obj * 4 + 1]][1];
            case 30005: 
                return tileTable[tiles[layer][1][obj * 4 + 3]][0];
            case 30006: 
                return tileTable[tiles[layer][1][obj * 4 + 3]][1];
        }
        return -1;
    }

    private static int power(int base, int exponent) {
        if (checkToken15 != Guard.keys[15]) {
            return 0;
        }
        int result = base;
        // Exponent 0 returns 1; otherwise the loop multiplies exponent - 1 more times, so power(2,
        // 14) is 16384, the largest flag bit used.
        if (exponent == 0) {
            return 1;
        }
        for (int k = 0; k < exponent - 1; k++) {
            result *= base;
        }
        return result;
    }
}
