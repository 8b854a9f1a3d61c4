/*
 * Reads a sprite sheet from a stream and draws its frames. The data holds optional bounds and
 * offsets per frame, then either a single PNG or one PNG with several packed palettes. In palette
 * mode, setPalette patches the PNG's PLTE chunk for the chosen palette, decodes it once per
 * palette and caches the result in baseFrames. Once every palette is decoded, the raw bytes are
 * released. draw passes the current image with the frame's offset and bounds pairs to
 * Assets.drawFrame.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private boolean hasBounds;
    private short frameCount;
    /**
     * bounds and offsets store one x/y pair per frame, interleaved, so frame i uses indices 2i and
     * 2i + 1.
     */
    private short[] bounds;
    private short[] offsets;
    private byte paletteCount;
    private short frameStride;
    private byte[] packedFrames;
    private byte[] pngData;
    private Image[] baseFrames;
    private Image[] frameCache;
    private int currentIndex;
    private Image currentImage;
    /**
     * CRC-32 lookup table built on first use and then shared by every sheet.
     */
    private static int[] crcTable;

    private void setPalette(int paletteIdx) {
        // Reselecting the current palette returns at once. An index outside 0 to paletteCount - 1
        // throws IllegalArgumentException.
        if (paletteIdx == this.currentIndex) {
            return;
        }
        if (paletteIdx >= 0 && paletteIdx < this.paletteCount) {
            if (paletteIdx != this.currentIndex) {
                this.currentIndex = paletteIdx;
                this.currentImage = null;
                if (this.baseFrames[this.currentIndex] != null) {
                    this.currentImage = this.baseFrames[this.currentIndex];
                } else {
                    // pngData is patched in place, so each new palette overwrites the previous
                    // one's colours before decoding.
                    fixPngCrc(this.pngData, this.packedFrames, this.currentIndex, this.frameStride);
                    this.baseFrames[this.currentIndex] = Image.createImage(this.pngData, 0, this.pngData.length);
                    this.currentImage = this.baseFrames[this.currentIndex];
                    // The packed bytes are dropped only after every palette has an image; until
                    // then later palettes still need them.
                    for (int i = 0; i < this.paletteCount; i++) {
                        if (this.baseFrames[i] == null) {
                            return;
                        }
                    }
                    this.packedFrames = null;
                    this.pngData = null;
                }
            }
        } else {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
    }

    // Copies the selected palette into the PNG's PLTE chunk and rewrites that chunk's CRC-32.
    private static void fixPngCrc(byte[] pngBytes, byte[] packedPalettes, int paletteIdx, int frameStride) {
        // Starts past the 8-byte PNG signature. Each chunk is a 4-byte big-endian length, a 4-byte
        // type, the data and a 4-byte CRC, so the next chunk begins length + 12 bytes later.
        int i = 8;
        do {
            int chunkLength = 0;
            chunkLength = ((pngBytes[i] & 0xff) << 24) + ((pngBytes[i + 1] & 0xff) << 16) + ((pngBytes[i + 2] & 0xff) << 8) + (pngBytes[i + 3] & 0xff);
            // The four type bytes are ASCII "PLTE".
            if (pngBytes[i + 4] == 80 && pngBytes[i + 5] == 76 && pngBytes[i + 6] == 84 && pngBytes[i + 7] == 69) {
                // Copies chunkLength bytes from palette slot paletteIdx * frameStride, so
                // frameStride must be at least the PLTE data length.
                System.arraycopy(packedPalettes, paletteIdx * frameStride, pngBytes, i + 4 + 4, chunkLength);
                int crc = 0;
                // The PNG CRC covers the chunk type and data but not the length, hence the start
                // at i + 4 and 4 extra bytes.
                int len = chunkLength + 4;
                int off = i + 4;
                byte[] bytes = pngBytes;
                crc = -1;
                int end = off + len;
                if (crcTable == null) {
                    crcTable = new int[0x100];
                    for (int j = 0; j < 0x100; j++) {
                        int n = j;
                        for (int k = 0; k < 8; k++) {
                            if ((n & 1) == 1) {
                                // 0xedb88320 is the reflected CRC-32 polynomial used by PNG.
                                n = 0xedb88320 ^ (n >>> 1);
                            } else {
                                n >>>= 1;
                            }
                        }
                        crcTable[j] = n;
                    }
                }
                for (int idx = off; idx < end; idx++) {
                    // The & 0xff keeps the table index in 0 to 255 even though the byte is
                    // sign-extended.
                    crc = crcTable[(crc ^ bytes[idx]) & 0xff] ^ (crc >>> 8);
                }
                crc = ~crc;
                // The CRC is stored big-endian right after the chunk data.
                bytes[off + len] = (byte) ((crc & 0xff000000) >> 24);
                bytes[off + len + 1] = (byte) ((crc & 0xff0000) >> 16);
                bytes[off + len + 2] = (byte) ((crc & 0xff00) >> 8);
                bytes[off + len + 3] = (byte) (crc & 0xff);
                break;
            }
            i += chunkLength + 8 + 4;
        } while (true);
    }

    public final void copyFrom(SpriteSheet other, int paletteIdx) {
        // Only a sheet without its own bounds borrows them; the arrays are shared with other, not
        // copied.
        if (this.hasBounds) {
            return;
        }
        this.bounds = other.bounds;
        this.offsets = other.offsets;
        this.setPalette(paletteIdx);
    }

    public final void draw(Graphics graphics, int frame, int x, int y, int flags, int clipWidth) {
        short clipX = this.bounds[frame << 1];
        short clipY = this.bounds[(frame << 1) + 1];
        if (this.currentImage == null) {
            // frameCache is indexed palette-major, so with 10 frames, palette 2 and frame 3 use
            // entry 23.
            Assets.drawFrame(graphics, this.frameCache[frame + this.frameCount * this.currentIndex], 0, 0, clipX, clipY, x, y, 20, clipWidth);
        } else {
            short snapX = this.offsets[frame << 1];
            short snapY = this.offsets[(frame << 1) + 1];
            Assets.drawFrame(graphics, this.currentImage, snapX, snapY, clipX, clipY, x, y, 20, clipWidth);
        }
    }

    public final int getX(int i) {
        return this.bounds[i << 1];
    }

    public final int getY(int i) {
        return this.bounds[(i << 1) + 1];
    }

    public static SpriteSheet read(DataInputStream dataInputStream) {
        try {
            SpriteSheet spriteSheet = new SpriteSheet();
            // A leading byte of 0 means bounds and offsets for each frame follow.
            spriteSheet.hasBounds = dataInputStream.readByte() == 0;
            spriteSheet.frameCount = dataInputStream.readShort();
            if (spriteSheet.hasBounds) {
                spriteSheet.bounds = new short[spriteSheet.frameCount << 1];
                for (int i = 0; i < spriteSheet.frameCount; i++) {
                    spriteSheet.bounds[i << 1] = dataInputStream.readShort();
                    spriteSheet.bounds[(i << 1) + 1] = dataInputStream.readShort();
                }
                spriteSheet.offsets = new short[spriteSheet.frameCount << 1];
                for (int i = 0; i < spriteSheet.frameCount; i++) {
                    spriteSheet.offsets[i << 1] = dataInputStream.readShort();
                    spriteSheet.offsets[(i << 1) + 1] = dataInputStream.readShort();
                }
            }
            spriteSheet.paletteCount = dataInputStream.readByte();
            spriteSheet.baseFrames = new Image[spriteSheet.paletteCount];
            spriteSheet.frameStride = dataInputStream.readShort();
            // A positive frameStride selects palette mode; otherwise one PNG is read and decoded
            // directly.
            if (spriteSheet.frameStride > 0) {
                spriteSheet.packedFrames = new byte[spriteSheet.paletteCount * spriteSheet.frameStride];
                dataInputStream.readFully(spriteSheet.packedFrames);
                spriteSheet.pngData = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(spriteSheet.pngData);
                spriteSheet.frameCache = new Image[spriteSheet.frameCount * spriteSheet.paletteCount];
                // Starting at -1 stops setPalette(0) from returning early against the default
                // index of 0, so palette 0 is decoded now.
                spriteSheet.currentIndex = -1;
                spriteSheet.setPalette(0);
            } else {
                byte[] buffer = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(buffer);
                spriteSheet.currentImage = Image.createImage(buffer, 0, buffer.length);
            }
            return spriteSheet;
        } catch (Throwable ex) {
            // rethrow never returns normally; the outer throw only marks this path as ending the
            // method.
            throw rethrow(ex);
        }
    }

    /**
     * Drops the arrays and images. draw, getX and getY dereference bounds, so they must not be
     * called afterwards.
     */
    public final void clear() {
        this.bounds = null;
        this.offsets = null;
        this.packedFrames = null;
        this.pngData = null;
        this.baseFrames = null;
        this.frameCache = null;
        this.packedFrames = null;
        this.pngData = null;
        this.currentImage = null;
        this.frameCache = null;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates unchanged, keeping its
        // own type.
        throw (T) thrown;
    }

}
