/*
 * Loads a palette-indexed, run-length-encoded set of frames from an LZ-compressed file and draws
 * any frame as ARGB pixels through the Nokia DirectGraphics extension. Loading reads a flags word,
 * then the palettes and the packed pixel bytes, then optional per-frame width and height bytes,
 * then a size per frame from which start offsets are built. draw expands one frame with the
 * current palette into a static buffer and hands it to drawPixels with optional horizontal and
 * vertical flips. The decode buffer and the frame size fields are static, so all instances share
 * them and draws from different instances must not overlap.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class FrameSequence {
    /**
     * Reused for any frame of at most 2048 pixels, so small draws allocate nothing; larger frames
     * get a fresh array.
     */
    private static int[] scratchBuffer = new int[2048];
    private static int[] pixelBuffer;
    byte[] pixelIndices;
    int[] frameOffsets;
    int[][] palettes;
    /**
     * -1 means no palette is chosen yet, and draw does nothing until selectPalette succeeds.
     */
    int currentPalette = -1;
    int flags;
    int indexShift;
    int indexMask;
    int frameCount;
    byte[] frameSizeData;
    /**
     * Set by loadFrameSize just before each draw; being static, these are shared by every
     * instance.
     */
    static int frameWidth;
    static int frameHeight;

    public final void load(String path) {
        try {
            readFrames(GameCanvas.openLzFile(path));
            GameCanvas.closeLzStream();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void readFrames(DataInputStream stream) {
        try {
            flags = GameCanvas.readInt32(stream);
            readPalettes(stream);
            // Width and height bytes exist only when flag 0x80000 is set; otherwise frameCount
            // stays 0 and draw never draws anything.
            if ((flags & 0x80000) != 0) {
                frameCount = GameCanvas.readU16(stream);
                frameSizeData = new byte[frameCount * 2];
                GameCanvas.readBytes(stream, frameSizeData, 0, frameSizeData.length);
            }
            frameOffsets = new int[frameCount];
            int offset = 0;
            // Each stored size is a byte count in pixelIndices, read as one unsigned byte or, with
            // flag 0x200000, a short; offsets are running sums, so sizes 10 and 4 give offsets 0
            // and 10.
            for (int i = 0; i < frameCount; i++) {
                frameOffsets[i] = offset;
                int size = 0 == (flags & 0x200000)
                        ? (GameCanvas.readByte(stream) & 0xFF)
                        : GameCanvas.readShort(stream);
                offset += size;
            }
            // Makes palette 0 current so the sequence can be drawn straight after loading;
            // exceptions while reading are dropped, leaving fields not yet read at their defaults.
            selectPalette(0);
        } catch (Exception ex) {}
    }

    private void loadFrameSize(int frame) {
        int index = frame * 2;
        // Two unsigned bytes per frame, so a frame is at most 255 by 255 pixels.
        frameWidth = frameSizeData[index] & 0xFF;
        frameHeight = frameSizeData[index + 1] & 0xFF;
    }

    // Run-length decoding: the high bits of each byte hold the run length, the low bits the palette index
    private void decodeFrame(int frame, int count) {
        int pos = 0;
        pixelBuffer = count > 2048 ? new int[count] : scratchBuffer;
        int[] palette = palettes[currentPalette];
        int srcIndex = frameOffsets[frame];
        while (pos < count) {
            // With indexShift 5 the mask is 0x1F, so byte 0xA3 gives a run of (0xA3 >> 5) + 1 = 6
            // pixels of palette entry 3; the encoded runs are expected to add up to exactly count
            // pixels.
            int run = ((pixelIndices[srcIndex] & 0xFF) >> indexShift) + 1;
            int color = palette[pixelIndices[srcIndex++] & indexMask];
            while (--run >= 0) {
                pixelBuffer[pos++] = color;
            }
        }
    }

    public final boolean selectPalette(int paletteIndex) {
        // Returns true only when the index is below the palette count and differs from the current
        // one, so reselecting the current palette reports no change.
        if (paletteIndex < palettes.length && currentPalette != paletteIndex) {
            currentPalette = paletteIndex;
            return true;
        }
        return false;
    }

    public final void forcePalette(int paletteIndex) {
        // Clearing first makes selectPalette accept the index even when it is already current.
        currentPalette = -1;
        selectPalette(paletteIndex);
    }

    private void readPalettes(DataInputStream stream) {
        try {
            indexShift = GameCanvas.readByte(stream) & 0xFF;
            // indexShift is the number of low bits holding the palette index: 5 gives mask 0xFF >>
            // 3 = 0x1F and leaves the top three bits for the run length.
            indexMask = 0xFF >> (8 - indexShift);
            int dataSize = GameCanvas.readInt32(stream);
            palettes = new int[GameCanvas.readByte(stream) & 0xFF][];
            int colors = GameCanvas.readByte(stream) & 0xFF;
            for (int p = 0; p < palettes.length; p++) {
                palettes[p] = new int[colors];
                for (int colorIndex = 0; colorIndex < colors; colorIndex++) {
                    // expand ARGB4444 to ARGB8888
                    int packed = GameCanvas.readU16(stream);
                    // Each 4-bit channel is multiplied by 0x11 to copy it into both nibbles, so
                    // 0x8F3A becomes 0x88FF33AA.
                    palettes[p][colorIndex] = ((packed & 0xF000) >>> 12) * 0x11000000 & 0xFF000000
                            | ((packed & 0xF00) >>> 8) * 0x110000 & 0xFF0000
                            | ((packed & 0xF0) >>> 4) * 0x1100 & 0xFF00
                            | (packed & 0xF) * 0x11;
                }
            }
            pixelIndices = new byte[dataSize];
            GameCanvas.readBytes(stream, pixelIndices, 0, dataSize);
        } catch (Exception ex) {}
    }

    public final void draw(Graphics graphics, int frame, int x, int y, int drawFlags) {
        if (frame >= frameCount || currentPalette < 0) {
            return;
        }
        // A drawFlags value of 2 mirrors horizontally and 1 flips vertically, matching the quad
        // flags used by SpriteData.
        boolean mirrorX = (drawFlags & 2) != 0;
        boolean flipY = (drawFlags & 1) != 0;
        loadFrameSize(frame);
        if (frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        frame = (frame + (frameCount * currentPalette)) % frameCount;
        decodeFrame(frame, frameWidth * frameHeight);
        int flipFlags = 0
                | (mirrorX ? DirectGraphics.FLIP_HORIZONTAL : 0)
                | (flipY ? DirectGraphics.FLIP_VERTICAL : 0);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // The scan length equals the frame width, true keeps the alpha channel for transparency,
        // and 8888 selects the ARGB 8888 pixel format.
        directGraphics.drawPixels(pixelBuffer, true, 0, frameWidth, x, y, frameWidth, frameHeight, flipFlags, 8888);
        // Dropping the reference lets a large one-off buffer be reclaimed; the next decode points
        // it at a buffer again.
        pixelBuffer = null;
    }
}
