/*
 * Reads a sprite definition from a stream and paints its cells. A sprite holds a table of
 * rectangle entries, cells that are lists of four-byte quads referring to those entries, groups of
 * byte pairs each with a motion index, and motions of four shorts each. prepare chooses from the
 * type either a shared image or a FrameSequence as the pixel source, and paint then draws each
 * quad of a cell at an offset from an anchor point, honouring flips and clipping to a 176-pixel
 * square. read must run before paint, and prepare before paint so the source is set.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteData {
    public int type;
    /**
     * True for the nine frame-sequence types, whose palette entries hold only width and height;
     * other entries hold two extra leading values that paint passes to drawTile.
     */
    public boolean compact;
    public short[] palette;
    public byte[] cellMasks;
    public byte[] cellQuadCounts;
    /**
     * Counted in quads, not bytes; a cell's data in quads begins at its start times 4.
     */
    public short[] cellStarts;
    public byte[] quads;
    public byte[] groupSizes;
    public byte[][] groupData;
    public byte[] groupMotion;
    public short[] motions;
    public Image image;
    public FrameSequence sequence;

    public SpriteData() {
        type = -1;
    }

    public final void read(DataInputStream stream) throws Exception {
        type = GameCanvas.readU16(stream);
        int count = GameCanvas.readU16(stream);
        // These are exactly the types that resolveImage maps to a FrameSequence, where a palette
        // entry's index also serves as the frame number.
        boolean isCompact = type == 0x88 || type == 0x87 || type == 0x84
                || type == 0x82 || type == 0x83
                || type == 0x80 || type == 0x81
                || type == 0x86 || type == 0x85;
        palette = isCompact ? new short[count * 2] : new short[count * 4];
        compact = isCompact;
        int stride = compact ? 2 : 4;
        // read palette entries
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < stride; j++) {
                palette[i * stride + j] = GameCanvas.readShort(stream);
            }
        }
        int cellCount = GameCanvas.readU16(stream);
        cellMasks = new byte[cellCount * 8];
        cellQuadCounts = new byte[cellCount];
        cellStarts = new short[cellCount];
        short start = 0;
        // The stored value is the total quad count across all cells, and each quad takes four
        // bytes.
        quads = new byte[GameCanvas.readU16(stream) << 2];
        // read quad cells
        for (int i = 0; i < cellCount; i++) {
            byte flagsByte = GameCanvas.readUByte(stream);
            byte quadCount = GameCanvas.readUByte(stream);
            cellQuadCounts[i] = quadCount;
            cellStarts[i] = start;
            // For example, if cell 0 has 3 quads, cell 1 starts at quad 3, which is byte 12 of
            // quads.
            int q = start << 2;
            start += quadCount;
            int n = quadCount << 2;
            while (--n >= 0) {
                quads[q++] = GameCanvas.readByte(stream);
            }
            // Each cell owns 8 mask bytes; flag bit 0x80 supplies the first four and 0x40 the last
            // four, and a half that is not present stays zero.
            if ((flagsByte & 0x80) != 0) {
                GameCanvas.readBytes(stream, cellMasks, i * 8, 4);
            }
            if ((flagsByte & 0x40) != 0) {
                GameCanvas.readBytes(stream, cellMasks, i * 8 + 4, 4);
            }
        }
        int groupCount = GameCanvas.readU16(stream);
        groupSizes = new byte[groupCount];
        groupData = new byte[groupCount][];
        groupMotion = new byte[groupCount];
        for (int i = 0; i < groupCount; i++) {
            byte size = GameCanvas.readUByte(stream);
            groupSizes[i] = size;
            // Each group holds size byte pairs, so a size of 3 reads 6 bytes, followed by one
            // motion byte.
            groupData[i] = new byte[size * 2];
            GameCanvas.readBytes(stream, groupData[i], 0, size * 2);
            groupMotion[i] = GameCanvas.readUByte(stream);
        }
        // The stored count is one less than the number of motions, so at least one motion is
        // always read.
        int motionCount = GameCanvas.readUByte(stream) + 1;
        motions = new short[motionCount * 4];
        for (int i = 0; i < motionCount; i++) {
            motions[i * 4 + 0] = GameCanvas.readShort(stream);
            motions[i * 4 + 1] = GameCanvas.readShort(stream);
            motions[i * 4 + 2] = GameCanvas.readShort(stream);
            motions[i * 4 + 3] = GameCanvas.readShort(stream);
        }
    }

    private boolean resolveImage() {
        // Both sources are cleared first, so a type outside the switch leaves the sprite with
        // neither an image nor a sequence.
        sequence = null;
        image = null;
        // Every branch returns false.
        switch (type) {
            case 0x70:
                image = GameCanvas.shadowImage;
                return false;
            case 0x71:
                image = GameCanvas.logoImage;
                return false;
            case 0x73:
                image = GameCanvas.helpImage;
                return false;
            case 0x74:
                image = GameCanvas.shelfImage;
                return false;
            case 0x75:
                image = GameCanvas.backactorImage;
                return false;
            case 0x76:
                image = GameCanvas.interfaceImage;
                return false;
            case 0x77:
                image = GameCanvas.sandImage;
                return false;
            case 0x78:
                image = GameCanvas.spaceImage;
                return false;
            case 0x79:
                image = GameCanvas.miscImage;
                return false;
            case 0x7A:
                image = GameCanvas.itemImage;
                return false;
            case 0x7B:
                image = GameCanvas.doorImage;
                return false;
            case 0x7C:
                image = GameCanvas.snowImage;
                return false;
            case 0x7D:
                image = GameCanvas.coverImage;
                return false;
            case 0x7E:
                image = GameCanvas.treeImage;
                return false;
            case 0x7F:
                image = GameCanvas.ringImage;
                return false;
            // The frame-sequence slots do not follow type order: 0x84 uses slot 5 while 0x82 uses
            // slot 4.
            case 0x88:
                sequence = GameCanvas.frameSequences[0];
                return false;
            case 0x87:
                sequence = GameCanvas.frameSequences[1];
                return false;
            case 0x84:
                sequence = GameCanvas.frameSequences[5];
                return false;
            case 0x82:
                sequence = GameCanvas.frameSequences[4];
                return false;
            case 0x83:
                sequence = GameCanvas.frameSequences[6];
                return false;
            case 0x80:
                sequence = GameCanvas.frameSequences[8];
                return false;
            case 0x81:
                sequence = GameCanvas.frameSequences[7];
                return false;
            case 0x86:
                sequence = GameCanvas.frameSequences[3];
                return false;
            case 0x85:
                sequence = GameCanvas.frameSequences[2];
                return false;
            case 0x8E:
            case 0x8C:
                image = GameCanvas.tileImages[0];
                return false;
            case 0x8D:
            case 0x8B:
                image = GameCanvas.tileImages[1];
                return false;
            default:
                return false;
        }
    }

    public final boolean prepare() {
        return resolveImage();
    }

    public final void paint(int index, int x, int y, boolean flipX, boolean flipY) {
        // Quad layout: byte 0 is the palette entry index, byte 1 the flags, and bytes 2 and 3 the
        // signed x and y offsets from the anchor.
        int start = cellStarts[index] << 2;
        int end = start + (cellQuadCounts[index] << 2);
        for (int qi = start; qi < end; qi += 4) {
            int flags = quads[qi + 1];
            int paletteBase;
            short p0 = 0;
            short p1 = 0;
            short width;
            short height;
            if (compact) {
                // Compact entries take two shorts, so entry 5 starts at palette[10]; full entries
                // take four, so it would start at palette[20].
                paletteBase = (quads[qi] & 0xFF) << 1;
                width = palette[paletteBase];
                height = palette[paletteBase + 1];
            } else {
                paletteBase = (quads[qi] & 0xFF) << 2;
                p0 = palette[paletteBase];
                p1 = palette[paletteBase + 1];
                width = palette[paletteBase + 2];
                height = palette[paletteBase + 3];
            }
            // Flipping mirrors the offset about the anchor and toggles the matching flag bit, and
            // a set bit then shifts the quad left or up by its size. Example: x 100, offset 10,
            // width 20, flipX and flags 0 give dx 90, flags 2, then dx 70, covering 70 to 90, the
            // mirror of 110 to 130.
            int dx = flipX ? (x - quads[qi + 2]) : (x + quads[qi + 2]);
            int dy = flipY ? (y - quads[qi + 3]) : (y + quads[qi + 3]);
            if (flipX) {
                flags ^= 2;
            }
            if (flipY) {
                flags ^= 1;
            }
            if ((flags & 2) != 0) {
                dx -= width;
            }
            if ((flags & 1) != 0) {
                dy -= height;
            }
            int left = dx, top = dy, right = dx + width, bottom = dy + height;
            // Only the right and bottom edges are clamped to the 176-pixel screen; a quad starting
            // left of or above it keeps a negative left or top.
            if (right > 176) {
                right = 176;
            }
            if (bottom > 176) {
                bottom = 176;
            }
            // Skips quads lying wholly left of, above, right of or below the screen; the clip then
            // limits drawing to the quad's visible rectangle.
            if (right > 0 && bottom > 0 && right - left > 0 && bottom - top > 0) {
                GameCanvas.screen.setClip(left, top, right - left, bottom - top);
                if (sequence != null) {
                    if (compact) {
                        // Shifting paletteBase back gives the entry index, which is used as the
                        // frame number.
                        sequence.draw(GameCanvas.screen, paletteBase >> 1, dx, dy, flags);
                    } else {
                        sequence.draw(GameCanvas.screen, paletteBase >> 2, dx, dy, flags);
                    }
                } else {
                    // The full-entry values p0 and p1 are passed along with the size, position and
                    // combined flags.
                    GameCanvas.drawTile(GameCanvas.directScreen, image,
                            p0, p1, width, height, dx, dy, flags);
                }
            }
        }
    }
}
