/*
 * Tests the LZMA reader and the packed archives' index on the halted game shared through
 * OnHaltedGame, calling GameCanvas by reflection. The first test checks that the unpacked length
 * in the header sets how much is decoded. It decodes the whole of p.lz, then a cut copy whose size
 * field is patched to 100, which must give the first 100 bytes of the full output. The second test
 * opens each of c.lz's nine entries in turn and checks each length and first u16 against the
 * index. It then checks that the stream and buffer are released after the last entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;

/** The LZMA reader and the packed archives' index. */
public class ArchiveTest extends OnHaltedGame {
    /**
     * Sizes the buffer by available(), which for a local file stream is the bytes left to read;
     * readFully then fills it or throws EOFException.
     */
    private static byte[] file(String name) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/" + name));
        byte[] bytes = new byte[in.available()];
        in.readFully(bytes);
        in.close();
        return bytes;
    }

    @Test
    public void unpackedSizeComesFromTheHeaderAndDecodingStopsThere() throws Exception {
        byte[] packed = file("p.lz");
        // Bytes 5 to 8 are the low 32 bits of the LZMA header's little-endian unpacked size, after
        // one properties byte and four dictionary-size bytes; for example 0x10, 0x27, 0, 0 gives
        // 10000.
        int size = (packed[5] & 0xFF) | (packed[6] & 0xFF) << 8 | (packed[7] & 0xFF) << 16
                | (packed[8] & 0xFF) << 24;
        phone.call("GameCanvas", "openLzFile", "/p.lz");
        byte[] whole = (byte[]) phone.get("GameCanvas", "lzOut");
        assertEquals(size, whole.length);
        // the archive index opens the unpacked data: eight levels
        assertEquals(8, ((whole[0] & 0xFF) << 8) | (whole[1] & 0xFF));
        phone.call("GameCanvas", "closeLzStream");
        // The size field becomes 100, 0, 0, 0, so the decoder must stop after 100 output bytes
        // even though the cut input holds more packed data.
        byte[] shorter = Arrays.copyOf(packed, 20000);
        shorter[5] = 100;
        shorter[6] = 0;
        shorter[7] = 0;
        shorter[8] = 0;
        phone.call("GameCanvas", "lzDecodeAll", (Object) shorter);
        assertArrayEquals(Arrays.copyOf(whole, 100), (byte[]) phone.get("GameCanvas", "lzOut"));
    }

    @Test
    public void entriesAreReadInOrderAndTheArchiveClosesAfterTheLast() throws Exception {
        // Clearing the open stream makes openEntry open the archive afresh instead of reusing
        // whatever an earlier test left open.
        phone.set("GameCanvas", "curStream", null);
        phone.set("GameCanvas", "streamDone", Boolean.FALSE);
        Object stream = phone.call("GameCanvas", "openEntry", "/c.lz", 0);
        assertEquals(9, phone.num("GameCanvas", "entryCount"));
        byte[] index = (byte[]) phone.get("GameCanvas", "indexTable");
        byte[] unpacked = (byte[]) phone.get("GameCanvas", "lzOut");
        int previous = 0;
        for (int entry = 0; entry < 9; entry++) {
            // While the archive is open, opening another of its entries hands back the same stream
            // object.
            assertEquals(stream, phone.call("GameCanvas", "openEntry", "/c.lz", entry));
            // The index holds 4-byte big-endian end offsets, so an entry's length is its end minus
            // the previous end; ends 120 and 300 give entry 1 a length of 180.
            int end = (Integer) phone.call("GameCanvas", "readBigEndian", index, entry * 4, 4);
            int length = (Integer) phone.call("GameCanvas", "readEntryLen", entry);
            assertEquals(end - previous, length);
            // each entry's bytes follow the last one's: an entry's first u16 at its offset
            int start = 2 + 9 * 4 + previous;
            int first = (Integer) phone.call("GameCanvas", "readU16", stream);
            assertEquals(((unpacked[start] & 0xFF) << 8) | (unpacked[start + 1] & 0xFF), first);
            // Reading the rest of the entry leaves the stream at the next entry's first byte,
            // which the next pass checks.
            byte[] rest = new byte[length - 2];
            phone.call("GameCanvas", "readBytes", stream, rest, 0, rest.length);
            previous = end;
            // closeIfDone keeps the stream open for entries 0 to 7 and closes it only once the
            // ninth has been read.
            phone.call("GameCanvas", "closeIfDone");
            if (entry < 8) {
                assertNotNull(phone.get("GameCanvas", "curStream"));
            }
        }
        assertNull(phone.get("GameCanvas", "curStream"));
        assertNull(phone.get("GameCanvas", "lzOut"));
        assertFalse((Boolean) phone.get("GameCanvas", "fromMemory"));
        assertTrue(previous > 0);
    }
}
