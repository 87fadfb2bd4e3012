// The book packer: a stand-in for the tool that makes the reader's book resources.
// Usage: java tools/BookPacker.java <text> <out-dir> <title> <author> <copyright>
//
// From a UTF-8 text it writes the files 0, 1, ... and h in the plainest form the reader reads
// (see BookReaderCanvas and ResourceCache): one code per symbol under a complete tree, resource
// start, text offset, skip and index offset all 0. In the text, a line starting with "#" is an
// index entry ("##" one level below the "#" above it, and so on), kept in the text without its
// marks; "{picture.png}" embeds that PNG file (beside the text) as a picture.
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class BookPacker {
    /**
     * Written in 12 bits, so it must stay below 4096.
     */
    static final int ROOT_CODE = 0xFFF;
    static final int FILE_SIZE = 16384;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Counts all stream bits, header bytes included; its low three bits pick the next bit's slot
     * in bitBuffer, the byte being filled.
     */
    private int bitCount;
    private int bitBuffer;
    private final List<Character> symbols = new ArrayList<Character>();

    public static void main(String[] args) throws IOException {
        pack(new File(args[0]), new File(args[1]), args[2], args[3], args[4]);
    }

    public static void pack(File textFile, File outDir, String title, String author,
                            String copyright) throws IOException {
        // '\r' marks a picture in text, so stray carriage returns must go.
        String source = new String(Files.readAllBytes(textFile.toPath()), "UTF-8").replace("\r", "");
        StringBuilder text = new StringBuilder();
        List<byte[]> pictures = new ArrayList<byte[]>();
        List<String> names = new ArrayList<String>();
        List<Integer> levels = new ArrayList<Integer>();
        List<Integer> positions = new ArrayList<Integer>();
        // Limit -1 keeps a trailing empty line, so "a\n" ends as text "a\n" once the last added
        // '\n' is cut.
        for (String line : source.split("\n", -1)) {
            int level = 0;
            while (level < line.length() && line.charAt(level) == '#') {
                level++;
            }
            if (level > 0) {
                line = line.substring(level).trim();
                // Cut to 255 because putString writes the length in 8 bits.
                names.add(line.length() > 255 ? line.substring(0, 255) : line);
                levels.add(level);
                // The entry points at the start of its heading's line.
                positions.add(text.length());
            }
            int open;
            // A '{' without a later '}' stays text; each picture becomes one '\r' and is read from
            // the text's folder, so pictures follow the order of the marks.
            while ((open = line.indexOf('{')) >= 0 && line.indexOf('}', open) > open) {
                int close = line.indexOf('}', open);
                text.append(line, 0, open).append('\r');
                pictures.add(Files.readAllBytes(
                    new File(textFile.getAbsoluteFile().getParentFile(), line.substring(open + 1, close)).toPath()));
                line = line.substring(close + 1);
            }
            text.append(line).append('\n');
        }
        text.setLength(text.length() - 1);
        new BookPacker().write(text.toString(), pictures, names, levels, positions,
            title, author, copyright, outDir);
    }

    /**
     * Bytes fill from their lowest bit up; a partial byte waits in bitBuffer until padding
     * completes it.
     */
    void putBit(int bit) {
        bitBuffer |= (bit & 1) << (bitCount & 7);
        bitCount++;
        if ((bitCount & 7) == 0) {
            bytes.write(bitBuffer);
            bitBuffer = 0;
        }
    }

    /**
     * Sends the low count bits of value, highest first: putBits(5, 3) puts 1, 0, 1.
     */
    void putBits(int value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            putBit(value >>> i);
        }
    }

    /** Symbol s is code s: its 5 low bits, then the path to leaf s >> 5 of a heap-ordered tree. */
    void putSymbol(char c) {
        int s = symbols.indexOf(c);
        putBits(s, 5);
        // Leaves follow the leaves - 1 inner nodes in heap order.
        int node = (symbols.size() + 31) / 32 - 1 + (s >> 5);
        int path = 0;
        int depth = 0;
        // Odd nodes are left children (0), even ones right (1); putBits sends the root's step
        // first. With 70 symbols, s = 40 is node 3 with path 00, and s = 10 is node 2 with path 1.
        for (; node > 0; node = (node - 1) / 2, depth++) {
            path |= ((node - 1) & 1) << depth;
        }
        putBits(path, depth);
    }

    void putString(String s) {
        putBits(s.length(), 8);
        for (int i = 0; i < s.length(); i++) {
            putSymbol(s.charAt(i));
        }
    }

    void write(String text, List<byte[]> pictures, List<String> names, List<Integer> levels,
               List<Integer> positions, String title, String author, String copyright,
               File outDir) throws IOException {
        // The break symbols come first; their count tells the reader where wrapped lines may end.
        TreeSet<Character> others = new TreeSet<Character>();
        for (char c : (text + title + author + copyright).toCharArray()) {
            others.add(c);
        }
        // Space and hyphen are always codes 0 and 1, even when absent; the rest are sorted by
        // value.
        others.remove(' ');
        others.remove('-');
        symbols.add(' ');
        symbols.add('-');
        symbols.addAll(others);
        // The count less one is written in 8 bits and each code's index in one byte.
        if (symbols.size() > 256) {
            throw new IOException("more than 256 different characters");
        }
        // 70 symbols need 3 leaves of 32 codes and a 5-node tree.
        int leaves = (symbols.size() + 31) / 32;
        int codes = symbols.size();
        // header: byte 9 is the tree size - 1, bytes 10 and 11 the code count
        int[] header = new int[12];
        header[9] = 2 * leaves - 2;
        header[10] = codes & 0xFF;
        header[11] = codes >> 8;
        for (int b : header) {
            bytes.write(b);
        }
        // tree: inner node k points to its children 2k+1 and 2k+2; leaves hold the upper bits
        for (int k = 0; k < 2 * leaves - 1; k++) {
            // Inner nodes stay below 0x80, as at most 8 leaves exist; 3 leaves give 0, 1, 0x80,
            // 0x81, 0x82.
            bytes.write(k < leaves - 1 ? k : 0x80 | (k - leaves + 1));
        }
        for (int i = 0; i < codes; i++) {
            bytes.write(i);
        }
        // every code's next code is the root code, so each chain is one symbol long
        for (int i = 0; i < codes; i++) {
            // High 8 bits one byte per code, then low 4 bits two codes to a byte, rounded up: 70
            // codes take 70 + 35 bytes.
            bytes.write(ROOT_CODE >> 4);
        }
        for (int i = 0; i < (codes + 1) / 2; i++) {
            bytes.write(((ROOT_CODE & 0xF) << 4) | (ROOT_CODE & 0xF));
        }
        // Nothing is pending in bitBuffer yet, so this only adds the bytes already written.
        bitCount = bytes.size() * 8;

        putBits(ROOT_CODE, 12);
        // Up to 256 codes fit as count less one; then break count 2 and each symbol's UTF-16
        // value.
        putBits(codes - 1, 8);
        putBits(2, 8);
        for (char c : symbols) {
            putBits(c, 16);
        }
        putBit(0);
        putString(title);
        putString(author);
        putString(copyright);
        putBits(text.length(), 32);

        // Entries under one parent stand together: breadth first, each level after its parents.
        List<Integer> order = new ArrayList<Integer>();
        List<Integer> parents = new ArrayList<Integer>();
        for (int i = 0; i < names.size(); i++) {
            // -1 goes out in 16 bits as 0xFFFF.
            if (levels.get(i) == 1) {
                order.add(i);
                parents.add(-1);
            }
        }
        for (int n = 0; n < order.size(); n++) {
            int entry = order.get(n);
            // Children are the following entries exactly one level deeper, up to the first at its
            // level or above; parents are places in order. Levels 1, 2, 2, 1, 2 give order 0, 3,
            // 1, 2, 4 with parents -1, -1, 0, 0, 1. An entry more than one level under the one it
            // follows, like "###" under "#", is never queued.
            for (int i = entry + 1; i < names.size() && levels.get(i) > levels.get(entry); i++) {
                if (levels.get(i) == levels.get(entry) + 1) {
                    order.add(i);
                    parents.add(n);
                }
            }
        }
        putBits(order.size(), 16);
        for (int n = 0; n < order.size(); n++) {
            putBits(parents.get(n), 16);
            putBits(positions.get(order.get(n)), 32);
            putString(names.get(order.get(n)));
        }
        // Pads with 0 bits to a byte boundary before the fixed fields.
        while ((bitCount & 7) != 0) {
            putBit(0);
        }
        putBits(0, 8);  // no book fields
        putBits(0, 32); // resource start
        putBits(0, 16); // text offset
        putBits(0, 8);  // bits to skip
        putBits(0, 16); // index offset

        // h: the bit length of every 1024-symbol chunk, then the entry width and the text length
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        // Chunk lengths count stream bits, PNG bytes included.
        int chunkStart = bitCount;
        int picture = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            putSymbol(c);
            if (c == '\r') {
                byte[] png = pictures.get(picture++);
                // width and height from the PNG header
                int width = ((png[18] & 0xFF) << 8) | (png[19] & 0xFF);
                int height = ((png[22] & 0xFF) << 8) | (png[23] & 0xFF);
                // Then 1, the length of the 4-byte size word plus the PNG, the size word, and the
                // raw PNG, not necessarily byte-aligned.
                putBits(1, 8);
                putBits(png.length + 4, 32);
                putBits(width | (height << 16), 32);
                for (byte b : png) {
                    putBits(b, 8);
                }
            }
            // 2500 symbols give chunks of 1024, 1024 and 452 symbols; an empty text gives none.
            if ((i + 1) % 1024 == 0 || i + 1 == text.length()) {
                writeInt(index, bitCount - chunkStart);
                chunkStart = bitCount;
            }
        }
        index.write(4);
        writeInt(index, text.length());
        // Flushes the last partial byte, which would otherwise never reach the files.
        while ((bitCount & 7) != 0) {
            putBit(0);
        }

        outDir.mkdirs();
        byte[] stream = bytes.toByteArray();
        // 40000 bytes give files 0 and 1 of 16384 and file 2 of 7232.
        for (int n = 0; n * FILE_SIZE < stream.length; n++) {
            try (FileOutputStream out = new FileOutputStream(new File(outDir, Integer.toString(n)))) {
                out.write(stream, n * FILE_SIZE, Math.min(FILE_SIZE, stream.length - n * FILE_SIZE));
            }
        }
        Files.write(new File(outDir, "h").toPath(), index.toByteArray());
    }

    /**
     * Low byte first; 0x12345 gives 45 23 01 00.
     */
    static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >> (8 * i));
        }
    }
}
