import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public abstract class BookReaderCanvas extends FullCanvas implements CommandListener {
    /**
     * Lists the labels of commands given to addCommand in the same order as m_Commands, so a
     * selected index picks the command to forward.
     */
    public List m_Menu = null;
    /**
     * Receives commands picked from m_Menu.
     */
    public CommandListener m_Parent = null;
    /**
     * Screen that commandAction restores when the menu closes; it is cleared after each use.
     */
    public Displayable m_Prev = null;
    public Command[] m_Commands = null;
    public int m_StartArticle;  // article offset to show on start


    //-----------------------------------------------------------------------------------
    //  Fields
    //-----------------------------------------------------------------------------------
    public DataInputStream m_Stream;
    /**
     * Holds the current 1 KB block of the bit stream; GetBit indexes it by the bit offset within
     * the block divided by 8.
     */
    public byte[] m_Buffer = null;
    /**
     * Unread bits of the current byte, consumed from the lowest bit up.
     */
    public byte m_BitBuffer;

    /**
     * Code whose symbol GetSymbol returns next; while it equals m_RootCode, the next call reads a
     * fresh code from the stream.
     */
    public int m_LZWData;
    public int m_TreeSize;
    public int m_CodesCount;

    /**
     * Code tree of m_TreeSize bytes, then a symbol table and a high-byte table of m_CodesCount
     * bytes each, then 4-bit values packed two per byte.
     */
    public byte[] m_Dictionary = null;
    public int m_TableOfs1;
    public int m_TableOfs2;
    public int m_TableOfs3;
    /**
     * 12-bit code that marks the end of a code chain.
     */
    public int m_RootCode;
    public int m_ColorsFlag;

    public int m_EncodingSymbolsCount;
    public int m_BreakSymbolsCount;
    /**
     * Maps a symbol index from GetSymbol to its character.
     */
    public char[] m_SymbolsEncoding = null;

    /**
     * Index of the carriage-return symbol, or -1; in the text this symbol introduces an embedded
     * entry instead of standing for a character.
     */
    public int m_CRSymbol;
    public int spaceIndex;
    public int newlineIndex;

    public int m_ColorsCount;
    /**
     * Slot 0 is the text colour; the others are 32-bit values from the book header.
     */
    public int[] m_Colors = null;

    public String m_Title;
    public String m_Author;
    public String m_Copyright;

    public int m_CharsCount;
    public int m_HrefsCount;
    /**
     * Parallel arrays with one slot per link entry: group value, line position, name length and
     * decoded name.
     */
    public short[] m_Hrefs;
    public int[] m_HrefsPos;
    public short[] m_HrefsNameLength;
    public String[] m_HrefsNames;

    /**
     * Start value of the symbol counter after the header; DecodeArticle measures positions from
     * here.
     */
    public int m_ResStart;
    public int dataBase;
    /**
     * Number of leading positions of the first 1024-position chunk that DecodeArticle counts as
     * passed without decoding.
     */
    public int m_IndexOfs;
    /**
     * Bit position where the first text chunk starts; DecodeArticle adds index values to it.
     */
    public int m_AStart;
    /**
     * Bytes per record in resource h, read from its tail.
     */
    public int m_BufSize;
    public byte[] m_IndexBuffer;

    public int m_Fields;
    /**
     * Reader settings by slot, named in the constructor comments; saveProperties writes all 22.
     */
    public int[] properties = new int[22];

    public int m_TextLength;
    public int limit;
    /**
     * After the constructor this is an absolute bit position: bits 17 and up select the numbered
     * resource, bits 13 to 16 the 1 KB block within it, and bits 0 to 12 the bit within that
     * block.
     */
    public int m_Current;
    /**
     * Position of the next symbol, advanced once per GetSymbol call.
     */
    public int m_Offset;

    //-----------------------------------------------------------------------------------
    //  Constructor
    //-----------------------------------------------------------------------------------

    public BookReaderCanvas() {
        // Starts empty so that addCommand can grow it one slot at a time.
        m_Commands = new Command[0];
        // An implicit list fires its own select command when an item is chosen, and commandAction
        // treats that command as a chosen item.
        m_Menu = new List("", Choice.IMPLICIT);
        m_Menu.addCommand(SeBook.cmdCancel);
        m_Menu.setCommandListener(this);

        try {
            m_Title = null;
            m_Author = null;
            m_Copyright = null;

            m_Buffer = null;
            m_Stream = null;
            m_IndexBuffer = null;

            m_Hrefs = null;
            m_HrefsPos = null;
            m_HrefsNames = null;
            //--------------------
            m_Stream = new DataInputStream(getClass().getResourceAsStream("/0"));
            m_Buffer = new byte[1024];
            m_Current = 0;

            m_Stream.read(m_Buffer, 0, 12);
            // Header bytes 9 to 11 give the tree size minus one and a little-endian code count.
            // For example, bytes 0x1F, 0x00, 0x02 give a 32-byte tree and 512 codes, so the tables
            // start at 32, 544 and 1056 and the dictionary is 1056 + 256 = 1312 bytes.
            m_TreeSize = (m_Buffer[9] & 0x00FF) + 1;
            m_CodesCount = (m_Buffer[10] & 0x00FF) | ((m_Buffer[11] & 0x00FF) << 8);
            m_TableOfs1 = m_TreeSize;
            m_TableOfs2 = m_TableOfs1 + m_CodesCount;
            m_TableOfs3 = m_TableOfs2 + m_CodesCount;
            int dictionarySize = m_TableOfs3 + (m_CodesCount + 1) / 2;
            m_Dictionary = new byte[dictionarySize];
            m_Stream.read(m_Dictionary, 0, dictionarySize);
            m_Current = 12 + dictionarySize;
            // Fills the rest of the first 1 KB block so that m_Buffer holds the block m_Current
            // points into; after m_Current becomes a bit count, GetBit continues mid-block without
            // reloading.
            m_Stream.read(m_Buffer, m_Current & 0x3FF, 1024 - (m_Current & 0x3FF));
            m_Current <<= 3;
            // All reads from here are bit-level, and GetBits puts the first bit read highest.
            m_RootCode = GetBits(12);
            m_LZWData = m_RootCode;

            // The count is stored minus one, which allows 1 to 256 symbols.
            m_EncodingSymbolsCount = GetBits(8) + 1;
            m_BreakSymbolsCount = GetBits(8);
            m_SymbolsEncoding = new char[m_EncodingSymbolsCount];
            // -1 means no symbol stands for that character.
            m_CRSymbol = -1;
            spaceIndex = -1;
            newlineIndex = -1;
            for (int i = 0; i < m_EncodingSymbolsCount; i++) {
                m_SymbolsEncoding[i] = (char) GetBits(16);
                if (m_SymbolsEncoding[i] == '\r') {
                    m_CRSymbol = i;
                } else if (m_SymbolsEncoding[i] == ' ') {
                    spaceIndex = i;
                } else if (m_SymbolsEncoding[i] == '\n') {
                    newlineIndex = i;
                }
            }

            m_ColorsFlag = GetBit();
            // Without the flag there is one colour; with it there are 1 to 16.
            m_ColorsCount = 1;
            if (m_ColorsFlag == 1) {
                m_ColorsCount = GetBits(4) + 1;
            }
            m_Colors = new int[m_ColorsCount];
            // Slot 0 is later set from properties[12], after the book fields are read.
            m_Colors[0] = 0;

            for (int i = 1; i < m_ColorsCount; i++) {
                m_Colors[i] = GetBits(32);
            }

            // Each string is an 8-bit symbol count followed by that many symbols decoded through
            // GetSymbol, which also advances m_Offset.
            m_Title = ReadLine(GetBits(8)); // BOOK title
            m_Author = ReadLine(GetBits(8)); // BOOK author
            m_Copyright = ReadLine(GetBits(8)); // BOOK copyright

            m_CharsCount = GetBits(32);
            m_HrefsCount = GetBits(16);
            if (m_HrefsCount > 0) {
                m_Hrefs = new short[m_HrefsCount];
                m_HrefsPos = new int[m_HrefsCount];
                m_HrefsNames = new String[m_HrefsCount];
                m_HrefsNameLength = new short[m_HrefsCount];
                // Each entry is a 16-bit group value, a 32-bit line position, an 8-bit name
                // length, then the name. indexLookup expects entries with equal m_Hrefs to be
                // adjacent.
                for (int i = 0; i < m_HrefsCount; i++) {
                    m_Hrefs[i]  = (short) GetBits(16);
                    m_HrefsPos[i] = GetBits(32);
                    m_HrefsNameLength[i] = (short) GetBits(8);
                    m_HrefsNames[i] = ReadLine(m_HrefsNameLength[i]);
                }
            } else {
                m_Hrefs = null;
                m_HrefsPos = null;
                m_HrefsNames = null;
                m_HrefsNameLength = null;
            }

            // Moves on to the next byte boundary; at bit position 8197, for example, three bits
            // are skipped to reach 8200.
            int loop = m_Current & 7;

            while (loop != 0) {
                GetBit();   // skip alignment
                loop = m_Current & 7;
            }

            // These defaults hold unless the book's fields or the saved record replace them.
            properties[1] = 0;  // enable automatic
                            // scrolling
            properties[2] = 1;  // indent first
                            // paragraph line
            properties[0] = 0;  // enable spaces
                            // between words
            properties[3] = 1;  // enable stretching
                            // of inter-word
                            // spaces
            properties[4] = 1;  // enable justification
                            // of text lines
            properties[5] = 1;  // enable paragraphs
            properties[6] = 0;  // indent size
            properties[8] = 0;  // scroller step
            properties[9] = 100;    // autoscroll period
            properties[10] = 100;   // autopage period
            // -666 marks that no article position has been stored.
            properties[21] = -666;  // last proced article
            properties[11] = 16777215;  // default background
                            // color
            properties[12] = 0; // default text color
            properties[13] = 16711680;  // default float text
                            // color
            properties[14] = 0;    // custom backcolor 1
            properties[15] = 0; // custom backcolor 2
            properties[16] = 0; // background image 1
            properties[17] = 0; // background image 2
            properties[18] = 2; // font size
            // The book header gives values for slots 0 to m_Fields - 1, in slot order.
            m_Fields = GetBits(8);

            for (int i = 0; i < m_Fields; i++) {
                properties[i] = GetBits(32);
            }

            // Takes slot 12 as the book header set it, before any saved settings are applied.
            m_Colors[0] = properties[12];
            // Slot 7 is forced to zero even if the header set it; the saved record can still
            // change it.
            properties[7] = 0;

            try { // read user options from record
                  // store
                RecordStore rs = RecordStore.openRecordStore("props", true);
                // Record 1 is written by saveProperties as 22 big-endian ints, and a shorter record
                // restores only its leading slots. Any failure here is ignored and keeps what was
                // loaded so far.
                int records = rs.getNumRecords();

                if (records > 0) {
                    byte[] data = rs.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    int fields = data.length / 4;

                    for (int i = 0; i < fields; i++) {
                        properties[i] = dis.readInt();
                    }

                    dis.close();
                }

                rs.closeRecordStore();
            }
            catch (Exception e) {}

            // BOOK resurce offset in file..... //
            m_ResStart = GetBits(32);
            dataBase = m_ResStart;
            // BOOK text offset................ //
            dataBase = dataBase + GetBits(16);
            // count of bits to skip........... //
            int skip = GetBits(8);
            // BOOK index offset............... //
            m_IndexOfs = GetBits(16);
            // The bits skipped here lie between the header values and the first text chunk.
            for (; skip > 0; skip--) {
                GetBit();
            }

            m_AStart = m_Current; // set .rsc file offset

            // Resource h holds fixed-size index records followed by a 5-byte tail: the record size
            // byte and a little-endian 32-bit text length.
            DataInputStream istream = new DataInputStream(getClass().getResourceAsStream("/h"));
            try {
                m_IndexBuffer = new byte[1024];

                if (m_IndexBuffer != null) {
                    // The first pass only measures the resource length. For a 2053-byte resource,
                    // loop ends at 2048 once the 5-byte tail is taken off.
                    loop = 0; // calculate size of index file
                    int progress = 0;

                    do {
                        progress = istream.read(m_IndexBuffer, 0, 1024);

                        if (progress > 0) {
                            loop += progress;
                        }
                    } while (progress > 0);

                    loop -= 5;

                    istream.close();
                    // Reopened to read from the start again, up to the tail.
                    istream = new DataInputStream(getClass().getResourceAsStream("/h"));

                    while (loop > 1024) {
                        loop -= istream.read(m_IndexBuffer, 0, 1024);
                    }

                    // Reads the remaining bytes so that the next 5-byte read is the tail.
                    istream.read(m_IndexBuffer, 0, loop); // read last chunk
                    istream.read(m_IndexBuffer, 0, 5);
                    m_BufSize = m_IndexBuffer[0] & 0x000000FF;
                    progress = (m_IndexBuffer[1] & 0x000000FF);
                    progress = ((progress) | ((m_IndexBuffer[2] & 0x000000FF) << 8));
                    progress = ((progress) | ((m_IndexBuffer[3] & 0x000000FF) << 16));
                    progress = (progress) | ((m_IndexBuffer[4] & 0x000000FF) << 24);
                    m_TextLength = progress;
                    // Symbol offsets in [dataBase, limit) are text, and getByteAt returns -1
                    // outside that range.
                    limit = dataBase + m_TextLength; // end of BOOK text
                }

                istream.close();
            }
            catch (Exception e) {}

            // Decoding the header strings through GetSymbol advanced m_Offset, so the position
            // counter is reset to the resource start here.
            m_Offset = m_ResStart;
            // Slots 19 and 20 are set after the saved record has been read, so they are replaced
            // on each start.
            properties[19] = 128;
            properties[20] = 128;

            if (properties[21] == -666) { // no article stored - start at text beginning
                m_StartArticle = dataBase;
            }
            else {
                m_StartArticle = properties[21]; // last visited article
            }

            // Slot 21 is reset to the text start after m_StartArticle has taken the saved value,
            // so a save made before slot 21 is updated stores dataBase.
            properties[21] = dataBase;
        }
        catch (Exception e) {}
    }

    //-----------------------------------------------------------------------------------
    //  Methods
    //-----------------------------------------------------------------------------------

    public final int GetBit() {   // return one bit from bitstream
        // A new byte is fetched only at byte boundaries; m_BitBuffer carries the rest of the byte.
        if ((m_Current & 7) == 0) { // if needed - read next byte
            int ofs = m_Current & 0x1FFF;

            // At the start of each 1 KB block the next 1024 bytes are read. Every 16 blocks, for
            // example at bit 0x20000, block becomes 1 and resource /1 replaces the current stream.
            if (ofs == 0) {
                if ((m_Current & 0x1FFFF) == 0) {   // open next resource file
                    int block = (m_Current >> 17);

                    try {
                        m_Stream.close();
                        m_Stream = null;
                    }
                    catch (Exception e) {}

                    m_Stream = new DataInputStream(getClass().getResourceAsStream("/" + Integer.toString(block)));
                }

                try {
                    m_Stream.read(m_Buffer, 0, 1024);
                }
                catch (Exception e) {}
            }

            // ofs >> 3 is the byte index within the block.
            m_BitBuffer = m_Buffer[(ofs >> 3)];
        }

        // Bits leave each byte from lowest to highest.
        int bit = m_BitBuffer & 1;

        m_BitBuffer = (byte) (m_BitBuffer >> 1);
        m_Current++;

        return bit;
    }

    public final int GetBits(int bits) {  // return 'bits' bits from stream
        int number = 0;

        // Builds the number from the first bit down: reading 1, 0, 1 with bits = 3 gives binary
        // 101 = 5, and bits = 32 fills every bit of the int, including the sign.
        for (int i = 0; i < bits; i++) {
            number <<= 1;
            number |= GetBit();
        }

        return number;
    }

    public final void SetBitsOfs(int ofs) {   // set bit offset in bitstream
        // ofs is an absolute bit position, and bits 13 and up give the 1 KB block. Within that
        // value, the upper part names the resource and the low 4 bits give the block inside it.
        // For example, ofs 0x2A005 gives block 21: resource 1, 5 blocks to skip and 5 bits to read
        // past.
        int block = ((ofs >> 13) & 0x0007FFFF);

        try {
            m_Stream.close();
            m_Stream = null;
        }
        catch (Exception e) {}

        m_Stream = new DataInputStream(getClass().getResourceAsStream(Integer.toString(block >> 4)));

        try {
            int extra = (block & 0x0F);

            // Skipped blocks are read into m_Buffer and discarded.
            for (int i = 0; i < extra; i++) {
                m_Stream.read(m_Buffer, 0, 1024);
            }
        }
        catch (Exception e) {}

        int offset = (ofs & 0x00001FFF);    // offset within 1K block
        // m_Current lands on a block start, so the first GetBit below loads the target block into
        // m_Buffer before the remaining bits are skipped.
        m_Current = (block * 1024 * 8);

        for (; offset > 0; offset--) {
            GetBit();
        }
    }

    public final int GetSymbol() {    // return one symbol from Dictionary
        int symbol = 0;

        // A fresh code is read only after a chain ends. The 5 low bits come straight from the
        // stream; the high 7 bits come from walking the tree from byte 0. A byte without bit 7 set
        // is an inner node whose children lie code + 1 and code + 2 bytes past it, and the next
        // stream bit picks one.
        if (m_LZWData == m_RootCode) {
            m_LZWData = GetBits(5);

            int offset = 0;

            byte code = m_Dictionary[offset];

            while ((code & 0x80) == 0) {
                offset += code + 1 + GetBit();
                code = m_Dictionary[offset];
            }

            m_LZWData |= ((code & 0x7F) << 5);
        }

        // Each code yields one symbol plus the next code, built from a high byte in the second
        // table and a 4-bit part from the packed table: low nibble for even codes, high nibble for
        // odd ones. Code 7, for example, reads packed byte 3 and takes its high nibble; with high
        // byte 0x12 and nibble 5 the next code is 0x125.
        symbol = m_Dictionary[(m_TableOfs1 + m_LZWData)] & 0x00FF;

        int n1 = m_Dictionary[(m_TableOfs2 + m_LZWData)] & 0x00FF;

        int n2 = (m_Dictionary[(m_TableOfs3 + (m_LZWData >> 1))] & 0x000000FF);

        if ((m_LZWData & 1) == 1) {
            n2 = (n2 >> 4);
        }

        m_LZWData = (n1 << 4) | (n2 & 0x0F);
        // Only symbols are counted here; entry bytes read with GetBits after a CR symbol are not.
        m_Offset++;

        return symbol;
    }

    public final int DecodeArticle(int ofs) { // seek to text offset, return offset of the last LZW restart before it
        int real = 0;
        // size is the position measured from m_ResStart, and each index record covers 1024
        // positions.
        int size = ofs - m_ResStart;

        DataInputStream istream = new DataInputStream(getClass().getResourceAsStream("h"));

        try
        {
            int offset = m_AStart;
            int chunks = (size >> 10);
            int i, j;

            for (i = 0; i < chunks; i++)
            {
                // Each record is m_BufSize little-endian bytes giving the bit length of one
                // 1024-position chunk. Summing records from m_AStart yields the bit position of
                // the chunk that holds size. For size 2500, two records are read and then 452
                // symbols are decoded from position 2048.
                istream.read(m_IndexBuffer, 0, m_BufSize);

                for (j = 0; j < m_BufSize; j++)
                {
                    offset += ((m_IndexBuffer[j] & 0x000000FF) << (j * 8));
                }
            }

            istream.close();
            SetBitsOfs(offset); // alter index offset
            // Resetting to the root code makes the next GetSymbol read a fresh code at the new
            // position.
            m_LZWData = m_RootCode; // restart LZW
            offset = size & 0x000003FF;
            m_Offset = (size & 0xFFFFFC00);

            // In the first chunk, the first m_IndexOfs positions are counted as passed and not
            // decoded; when size is below m_IndexOfs, nothing is decoded.
            if (chunks == 0) { // if needed - skip server info
                offset -= m_IndexOfs;
                m_Offset += m_IndexOfs;
            }

            // real is counted in the same units as size, from m_ResStart, and starts at the chunk
            // start; it is also what a failed read returns.
            real = m_Offset;

            while (offset > 0) {
                int symbol = GetSymbol();

                // An embedded entry's type byte, 32-bit length and data bytes follow the CR symbol
                // in the stream and are read past here.
                if (symbol == m_CRSymbol) { // skip embedded entry
                    GetBits(8); // entry type
                    int length = GetBits(32); // entry size

                    for (i = 0; i < length; i++) {
                        GetBits(8);
                    }
                }

                offset--;

                // real keeps the last position where a code chain ended, where decoding can
                // restart with a fresh code.
                if (m_LZWData == m_RootCode) {
                    real = m_Offset;
                }
            }

            m_Offset = dataBase + size;
            return real;
        }
        catch (Exception e) {}

        return real;
    }

    /**
     * proc 0 counts the first run of entries equal to offset, giving 0 if there is none. proc 1
     * returns the first matching index, or -1. procs 2 to 5 take offset as an entry index and need
     * m_HrefsCount > 0. Values compare as shorts, truncated the same way the entries were.
     */
    public final int indexLookup(int proc, int offset) {   // find record with given offset
        int record = -1;
        short shortOffset = (short) offset;

        // With m_Hrefs {3, 3, 5, 3}, for example: proc 0 for 3 gives 2, since only the first run
        // counts; proc 1 for 5 gives 2; proc 3 for index 1 gives 0; proc 4 for index 1 gives -1
        // because entry 2 differs.
        switch (proc) {
        case 0: // list where this list
                // item is referenced
            record = 0;

            for (int i = 0; i < m_HrefsCount; i++)
            {
                if (record != 0) {
                    break;
                }

                for (int k = i; (k < m_HrefsCount) && (m_Hrefs[k] == shortOffset); k++) {
                    record++;
                }
            }
            break;

        case 1: // list selection
                // within requested
                // offset
            for (int i = 0; i < m_HrefsCount; i++)
            {
                if (record >= 0) {
                    break;
                }

                if (m_Hrefs[i] == shortOffset) {
                    record = i;
                }
            }
            break;
        case 2: // list item offset
            // The group value is returned sign-extended from its short.
            record = m_Hrefs[offset];
            break;
        case 3: // previous list item to the one
                // requested
            if ((offset > 0) && (m_Hrefs[offset-1] == m_Hrefs[offset])) {
                record = offset-1;
            }
            break;
        case 4: // next list item to the one
                // requested
            if ((offset < (m_HrefsCount - 1)) && (m_Hrefs[offset + 1] == m_Hrefs[offset])) {
                record = offset + 1;
            }
            break;
        case 5: // list line position to
                // which belongs given item
            record = m_HrefsPos[offset];
        }

        // A proc outside 0 to 5 returns -1.
        return record;
    }

    public final String GetString(int index) {

        return m_HrefsNames[index];
    }

    public final String ReadLine(int length) {   // decode 'length' symbols into a string
        // A length of 0 gives an empty string; each decoded symbol index is mapped through
        // m_SymbolsEncoding.
        char[] fullText = new char[length];

        for (int i = 0; i < length; i++) {
            fullText[i] = m_SymbolsEncoding[GetSymbol()];
        }

        return new String(fullText);
    }

    public final void saveProperties() {
        try {
            // Writes all 22 slots as big-endian ints, 88 bytes in all, which the constructor reads
            // back slot by slot.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < properties.length; i++) {
                dos.writeInt(properties[i]);
            }

            dos.flush();
            dos.close();

            byte[] data = baos.toByteArray();

            try {
                RecordStore rs = RecordStore.openRecordStore("props", true);

                // Only one record is used: it is replaced when present, otherwise added, which
                // makes it record 1 in a new store.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                }
                else {
                    rs.addRecord(data, 0, data.length);
                }

                rs.closeRecordStore();
            }
            catch (Exception e) {}
        }
        catch (Exception e) {}
    }

    public static void drawRotatedImage(Graphics offScreenGraphics, int iX, int iY, Image Disp, int iAngle) {
        // iAngle picks a quarter turn from 0 to 3 (2, for example, passes 180 as the
        // DirectGraphics manipulation); any other value throws ArrayIndexOutOfBoundsException.
        int nAngle[]= { 0, 90, 180, 270 };
        DirectGraphics dgOffScreen = DirectUtils.getDirectGraphics(offScreenGraphics);

        dgOffScreen.drawImage(Disp, iX, iY, Graphics.TOP | Graphics.LEFT, nAngle[iAngle]);

    }

    //-----------------------------------------------------------------------------------
    //  Canvas Overides
    //-----------------------------------------------------------------------------------

    public void addCommand(Command cmd) {
        System.out.println("CCanvas Nokia::addCommand(" + cmd.getLabel() + ")");
        // The label goes to m_Menu and the command to m_Commands at the same index, so
        // commandAction can map a list selection back; the array is copied one slot larger on each
        // call.
        m_Menu.append(cmd.getLabel(), null);
        Command[] commands = new Command[m_Commands.length + 1];

        for (int i = 0; i < m_Commands.length; i++) {
            commands[i] = m_Commands[i];
        }
        commands[m_Commands.length] = cmd;
        m_Commands = commands;
    }

    public void setCommandListener(CommandListener l) {
        // Only one listener is kept, and a later call replaces it.
        m_Parent = l;
    }

    public void commandAction(Command c, Displayable d)
    {

        System.out.println("CCanvas Nokia::commandAction(" + c.getLabel() + ")");
        // Cancel only restores the previous screen.
        if (c == SeBook.cmdCancel) {
         SeBook.display.setCurrent(m_Prev);
     m_Prev = null;
     return;
        }

        // Any other command, including the list's own select command, forwards the selected item's
        // command; with no selection (-1) nothing happens.
        int curitem=m_Menu.getSelectedIndex();
        System.out.println("curitem=" + curitem);

        if (curitem >= 0) {
           // The previous screen is restored before forwarding, and the listener gets this canvas
           // as the source.
           SeBook.display.setCurrent(m_Prev);
       m_Prev = null;
       System.out.println("m_SeBook.commandAction(" + m_Commands[curitem].getLabel() + ")");
       m_Parent.commandAction(m_Commands[curitem], this);
        }
    }
}
