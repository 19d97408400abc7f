/*
 * Turns one frame of a strip of 8-bit palette indices into an in-memory PNG and hands it to
 * Image.createImage, optionally rotating or mirroring it on the way. buildImage sizes a buffer
 * exactly and copies the fixed header. It then appends PLTE, an optional tRNS, a single IDAT
 * holding one uncompressed deflate block, and the fixed trailer, using writeInt and crc32 against
 * the shared static cursor outPos and chunk start chunkStart. Because pngData, outPos, chunkStart
 * and totalLength are static, two builds must never run at the same time. readResource is a
 * separate helper that loads a resource into an exactly sized byte array.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Builds PNG images from raw indexed pixel data with 8 transformation modes.
 *
 * <p>This class generates valid PNG files in memory (IHDR, PLTE, tRNS, IDAT, IEND chunks)
 * and loads them as MIDP {@link Image} objects. The 8 modes correspond to the 8 possible
 * rotation/reflection transforms of the dihedral group D4:</p>
 * <ul>
 *   <li>0 — identity (no transform)</li>
 *   <li>1 — rotate 90° clockwise</li>
 *   <li>2 — rotate 180°</li>
 *   <li>3 — rotate 270° clockwise</li>
 *   <li>4 — horizontal mirror</li>
 *   <li>5 — anti-diagonal flip</li>
 *   <li>6 — vertical mirror</li>
 *   <li>7 — diagonal flip (transpose)</li>
 * </ul>
 *
 * <p>In the odd modes (1, 3, 5, 7) the output image dimensions are swapped (width becomes height and vice versa).</p>
 *
 * <p>Pixel data is written as a single zlib "stored" (uncompressed) DEFLATE block.</p>
 */
public final class PngImageBuilder
{

    /** CRC-32 lookup table for PNG chunk integrity checks. Computed in static initializer. */
    public static int[] crcTable = new int[256];

    /** Fixed 29-byte PNG header: signature + IHDR chunk with placeholder dimensions (offset 16-23) and bit depth 8, color type 3 (indexed). */
    public static byte[] pngHeader = new byte[]
    {
        (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a,  // PNG magic bytes
        0x00, 0x00, 0x00, 0x0d,                                    // IHDR chunk length (13)
        0x49, 0x48, 0x44, 0x52,                                    // IHDR chunk type
        0x00, 0x00, 0x00, 0x00,                                    // width placeholder (patched)
        0x00, 0x00, 0x00, 0x00,                                    // height placeholder (patched)
        0x08,                                                       // bit depth
        0x03,                                                       // color type (indexed)
        0x00, 0x00, 0x00                                           // compression, filter, interlace
    };

    /** Fixed 12-byte PNG trailer: IEND chunk with empty data and its CRC. */
    public static byte[] pngTrailer = new byte[]
    {
        0x00, 0x00, 0x00, 0x00,  // length = 0
        0x49, 0x45, 0x4e, 0x44,  // "IEND"
        (byte) 0xae, 0x42, 0x60, (byte) 0x82  // precalculated CRC
    };

    /** Buffer for assembling each PNG image before creating the Image object. */
    public static byte[] pngData;
    /** Write cursor into {@link #pngData}. */
    public static int outPos;
    /** Start offset of the current CRC computation range (type + data bytes). */
    public static int chunkStart;
    /** Total byte length of the PNG output buffer. */
    public static int totalLength;


    /**
     * Fills crcTable with the reflected CRC-32 table for polynomial 0xEDB88320: entry i is what
     * remains after shifting i right eight times, xoring in the polynomial whenever the bit
     * shifted out was 1. crc32 then consumes one byte per table lookup instead of eight bit steps.
     */
    static
    {
        for (int i = 0; i < 256; i++)
        {
            int c = i;
            int k = 8;
            while (--k >= 0)
            {
                if ((c & 1) != 0)
                {
                    c = 0xedb88320 ^ (c >>> 1);
                }
                else
                {
                    c = c >>> 1;
                }
            }
            crcTable[i] = c;
        }
    }

    /**
     * Assembles a complete PNG image from raw indexed pixel data and returns it as a MIDP Image.
     *
     * <p>The pixel data is in row-major order. Each mode maps
     * from source coordinates to output coordinates, allowing the same source frame to be
     * rendered in 8 different orientations.</p>
     *
     * <p>When transparency is requested ({@code transparentCount} is greater than -1), the tRNS chunk
     * is emitted with that many opaque entries followed by one fully-transparent entry.</p>
     *
     * @param width            source frame width in pixels (before any rotation/reflection swap)
     * @param height           source frame height in pixels
     * @param paletteCount     number of palette entries written to the PLTE chunk
     * @param stripData        the full strip pixel array containing all frames
     * @param paletteData      palette as RGB triplets
     * @param transparentCount number of opaque palette entries for tRNS, or -1 to skip tRNS entirely
     * @param transformMode    rotation/reflection mode (0-7)
     * @param frameIndex       zero-based frame index within the strip
     * @param paletteIndex     first palette entry to copy from {@code paletteData}
     */
    public static Image buildImage(int width, int height, int paletteCount,
                                   byte[] stripData, byte[] paletteData, int transparentCount,
                                   int transformMode, int frameIndex, int paletteIndex)
    {
        // advance the source pointer past all preceding frames in the strip
        int srcBase = width * height * frameIndex;

        // odd modes swap the output dimensions
        if (transformMode % 2 == 1)
        {
            int tmp = width;
            width = height;
            height = tmp;
        }

        // PNG spec uses filter byte + scanline, so each row is width + 1 bytes
        int idatRawSize = (width + 1) * height;

        // The buffer size is exact: 33 bytes of signature, IHDR and its CRC, 12 bytes of PLTE
        // framing, 23 bytes of IDAT framing (length, type, two zlib bytes, five stored-block
        // bytes, Adler-32, CRC) and 12 bytes of IEND make the constant 80. Example: a 4x4 frame
        // with 16 colours and no tRNS gives 80 + 48 + 20 = 148 bytes.
        totalLength = 80 + paletteCount * 3 + idatRawSize;
        if (transparentCount > -1)
        {
            // A tRNS chunk adds 12 bytes of framing plus transparentCount + 1 alpha bytes, hence
            // 13 + transparentCount.
            totalLength = 80 + paletteCount * 3 + idatRawSize + 13 + transparentCount;
        }

        pngData = new byte[totalLength];
        for (int i = 0; i < pngHeader.length; i++)
        {
            pngData[i] = pngHeader[i];
        }

        // patch the low byte of width and height in the IHDR data
        pngData[19] = (byte) (width);
        // Only the lowest byte of each big-endian field is set; the upper three bytes keep the
        // zeros copied from pngHeader.
        pngData[23] = (byte) (height);

        // Writing continues right after the IHDR data.
        outPos = pngHeader.length;

        // The IHDR CRC covers its 4 type bytes at offset 12 plus 13 data bytes, 17 in all, and
        // must be computed after the width and height patches or it would not match them.
        writeInt(crc32(pngData, 12, 17));

        // Every chunk is framed the same way: the length counts the data only, and chunkStart
        // marks the type so that the CRC written after the data spans type plus data, as PNG
        // requires.
        writeInt(paletteCount * 3);
        chunkStart = outPos;

        writeInt(0x504c5445);
        for (int i = 0; i < paletteCount * 3; i++)
        {
            // Copies paletteCount RGB triplets starting at triplet paletteIndex, so paletteIndex 2
            // with paletteCount 4 copies paletteData[6..17].
            pngData[outPos++] = paletteData[i + paletteIndex * 3];
        }
        writeInt(crc32(pngData, chunkStart, outPos - chunkStart));

        if (transparentCount > -1)
        {
            // The alpha table holds transparentCount entries of 255 followed by one 0, so palette
            // entry number transparentCount is the one fully transparent colour; for example 5
            // gives 255,255,255,255,255,0 and entry 5 is transparent.
            writeInt(transparentCount + 1);
            chunkStart = outPos;
            writeInt(0x74524e53);
            for (int i = 0; i < transparentCount; i++)
            {
                pngData[outPos++] = (byte) 255;
            }
            pngData[outPos++] = 0;
            writeInt(crc32(pngData, chunkStart, outPos - chunkStart));
        }

        // IDAT data is the raw scanlines plus 11 bytes: the 2-byte zlib header, the 5-byte
        // stored-block header and the 4-byte Adler-32 trailer.
        writeInt(idatRawSize + 11);
        chunkStart = outPos;
        writeInt(0x49444154);

        // zlib header (deflate, no dictionary)
        pngData[outPos++] = 0x78;
        // The pair 0x78 0xDA read as one 16-bit value is a multiple of 31, which the zlib header
        // check requires.
        pngData[outPos++] = (byte) 0xda;

        // final stored (uncompressed) deflate block: header + LEN + NLEN
        pngData[outPos++] = 1;
        // LEN is little-endian and only 16 bits wide, so one stored block carries at most 65535
        // bytes of scanline data; a 4x4 frame needs 20.
        pngData[outPos++] = (byte) (idatRawSize & 0xff);
        pngData[outPos++] = (byte) ((idatRawSize >>> 8) & 0xff);
        // NLEN is the one's complement of LEN byte by byte: outPos - 2 is the LEN low byte here,
        // and after the increment it is the LEN high byte on the next line.
        pngData[outPos] = (byte) ~pngData[outPos - 2];
        outPos++;
        pngData[outPos] = (byte) ~pngData[outPos - 2];
        outPos++;

        // Remembers where the scanlines start, so the Adler-32 pass below covers exactly them and
        // not the zlib or block headers.
        int filteredStart = outPos;

        if (transformMode == 0)  // identity: copy rows directly
        {
            int src = srcBase;
            for (int y = 0; y < height; y++)
            {
                // Each scanline starts with filter type 0, so the pixel bytes follow unchanged and
                // idatRawSize counts one extra byte per row.
                pngData[outPos++] = 0;  // filter byte (none)
                for (int x = 0; x < width; x++)
                {
                    pngData[outPos++] = stripData[src++];
                }
            }
        }
        else if (transformMode == 1)  // rotate 90° clockwise
        {
            // After the swap, width is the source height H and height is the source width W.
            // Starting at the last source row and stepping back one source row per output pixel,
            // output (x, y) takes source column y of row H-1-x; a 3x2 source a b c / d e f yields
            // rows d a, e b, f c.
            int src = srcBase + (width - 1) * height;
            for (int y = 0; y < height; y++)
            {
                int col = src + y;
                pngData[outPos++] = 0;
                for (int x = 0; x < width; x++)
                {
                    pngData[outPos++] = stripData[col];
                    col -= height;
                }
            }
        }
        else if (transformMode == 2)  // rotate 180°
        {
            for (int y = 0; y < height; y++)
            {
                // Output row y reads source row height-1-y from its last byte backwards, so both
                // axes are reversed.
                int src = srcBase + (height - y) * width - 1;
                pngData[outPos++] = 0;
                for (int x = 0; x < width; x++)
                {
                    pngData[outPos++] = stripData[src--];
                }
            }
        }
        else if (transformMode == 3)  // rotate 270° clockwise
        {
            // Output (x, y) reads source row x, column W-1-y; the same 3x2 source becomes c f, b
            // e, a d.
            int src = srcBase + height - 1;
            for (int y = 0; y < height; y++)
            {
                int col = src - y;
                pngData[outPos++] = 0;
                for (int x = 0; x < width; x++)
                {
                    pngData[outPos++] = stripData[col];
                    col += height;
                }
            }
        }
        else if (transformMode == 4)  // horizontal mirror (reverse each row)
        {
            for (int y = 0; y < height; y++)
            {
                // Each output row starts at the last byte of the same source row and walks left.
                int src = srcBase + (y + 1) * width - 1;
                pngData[outPos++] = 0;
                for (int x = 0; x < width; x++)
                {
                    pngData[outPos++] = stripData[src--];
                }
            }
        }
        else if (transformMode == 5)  // anti-diagonal flip
        {
            // Starting at the very last source pixel, output (x, y) reads source row H-1-x, column
            // W-1-y; the 3x2 example gives f c, e b, d a.
            int src = srcBase + (width * height) - 1;
            for (int y = 0; y < height; y++)
            {
                int col = src - y;
                pngData[outPos++] = 0;
                for (int x = 0; x < width; x++)
                {
                    pngData[outPos++] = stripData[col];
                    col -= height;
                }
            }
        }
        else if (transformMode == 6)  // vertical mirror (reverse row order)
        {
            for (int y = 0; y < height; y++)
            {
                // Output row y copies source row height-1-y unchanged, so the rows come out in
                // reverse order.
                int col = srcBase + (height - y - 1) * width;
                pngData[outPos++] = 0;
                for (int x = 0; x < width; x++)
                {
                    pngData[outPos++] = stripData[col++];
                }
            }
        }
        else if (transformMode == 7)  // diagonal flip (transpose)
        {
            // Output (x, y) reads source row x, column y; the 3x2 example gives a d, b e, c f.
            int src = srcBase;
            for (int y = 0; y < height; y++)
            {
                int col = src + y;
                pngData[outPos++] = 0;
                for (int x = 0; x < width; x++)
                {
                    pngData[outPos++] = stripData[col];
                    col += height;
                }
            }
        }

        // compute Adler-32 checksum over the filtered scanline data
        int checksumA = 1;
        int checksumB = 0;
        for (int i = 0; i < idatRawSize; i++)
        {
            checksumA += 0xff & pngData[filteredStart + i];
            checksumB += checksumA;
            // Both sums are reduced modulo 65521 after every byte, which keeps them below 2^16 so
            // the int arithmetic never overflows; the filter bytes are included because they are
            // part of the decompressed stream.
            checksumA %= 65521;
            checksumB %= 65521;
        }

        // Adler-32 is stored with B in the high half and A in the low half; writeInt keeps only
        // the low 32 bits of the widened value, so sign extension to long makes no difference.
        writeInt((checksumB << 16) | checksumA);
        // The IDAT CRC spans from its type through the Adler-32 bytes, everything after its length
        // field.
        writeInt(crc32(pngData, chunkStart, outPos - chunkStart));

        for (int i = 0; i < pngTrailer.length; i++)
        {
            pngData[outPos++] = pngTrailer[i];
        }

        // When the size arithmetic above holds, outPos equals totalLength here, so the whole
        // buffer is decoded.
        Image result = Image.createImage(pngData, 0, outPos);
        // Dropping the reference leaves the buffer to the garbage collector; the next build
        // allocates a new one.
        pngData = null;
        return result;
    }

    /** Writes a 32-bit integer in big-endian byte order at the current output position. */
    private static void writeInt(long val)
    {
        // Takes a long so crc32's unsigned result can be passed directly; each shift and mask
        // emits one byte, most significant first, advancing outPos by 4 in total.
        pngData[outPos++] = (byte) ((val >>> 24) & 0xff);
        pngData[outPos++] = (byte) ((val >>> 16) & 0xff);
        pngData[outPos++] = (byte) ((val >>> 8) & 0xff);
        pngData[outPos++] = (byte) ((val) & 0xff);
    }

    /** Returns the CRC-32 checksum of {@code len} bytes starting at {@code start}. */
    private static long crc32(byte[] data, int start, int len)
    {
        // Starts from all ones and complements at the end, as CRC-32 defines; masking with
        // 0xffffffffL returns the value as a non-negative long that writeInt emits unchanged.
        int crc = -1;
        while (--len >= 0)
        {
            // The low byte of the running CRC xored with the input byte selects the table entry;
            // data[start] is sign-extended, but & 0xff keeps only its 8 bits.
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ (crc >>> 8);
        }
        return ~crc & 0xffffffffL;
    }

    /** Reads a jar resource into a byte array. */
    public static byte[] readResource(String resName)
    {
        try
        {
            // The first pass only counts bytes, one read() at a time, because the resource length
            // is not known in advance.
            InputStream inputStr = resName.getClass().getResourceAsStream(resName);
            int byteCount = 0;
            while (inputStr.read() != -1)
            {
                byteCount++;
            }
            inputStr.close();
            // A second stream is opened since the first is exhausted; its bytes then fill an array
            // of exactly byteCount, however few bytes each read returns.
            inputStr = resName.getClass().getResourceAsStream(resName);
            byte[] bytes = new byte[byteCount];
            new DataInputStream(inputStr).readFully(bytes);
            inputStr.close();
            return bytes;
        }
        catch (IOException e)
        {
            // Any IOException yields null, so callers must check for it.
            return null;
        }
    }
}
