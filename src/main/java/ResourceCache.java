/*
 * Adds a buffer of recently decoded text and a cache of embedded entries on top of the book
 * decoder. getByteAt returns symbol indexes by position, decoding forward into the ring buffer
 * m_ABuffer. When a position has dropped out of the buffer, it seeks back through DecodeArticle
 * and empties the entry cache. Each CR symbol met while decoding goes to findOrAddEntry, which
 * reads the entry's type, length and data into seven parallel arrays. It also decodes type 1
 * entries into Images and evicts the covers with the lowest text positions once their estimated
 * size from entryMemorySize would reach m_MemLimit. initCache sets the buffer size and the memory
 * budget, and shrinks the buffer when allocation fails.
 */
import javax.microedition.lcdui.Image;

public abstract class  ResourceCache extends BookReaderCanvas {
    /**
     * Length of the ring buffer, in symbols.
     */
    public int m_ACapacity;
    /**
     * Next slot to write; the symbol just before m_Offset sits in the slot before it.
     */
    public int m_AOfs;
    public byte[] m_ABuffer;
    /**
     * Cap on m_ACapacity set after a failed allocation; -1 means no cap.
     */
    public int m_ALimit = -1;
    /**
     * Budget for decoded cover images, checked against m_TotalMem.
     */
    public int m_MemLimit;
    public int m_TotalMem;
    /**
     * Slots in use in the parallel entry arrays; a slot whose offset is -1 is free for reuse.
     */
    public int m_Entries;
    public int[] m_ArticleTypes;
    public int[] m_ArticleExtra;
    public int[] m_ArticleData;
    /**
     * Text position of the CR symbol that introduced each entry, used as its key.
     */
    public int[] m_ArticleOffsets;
    public int[] m_ArticleLength;
    public byte[][] m_ArticleImage;
    public Image[] m_ArticleCover;

    public ResourceCache() {
        m_ABuffer = null;
        m_ArticleTypes = null;
        m_ArticleExtra = null;
        m_ArticleData = null;
        m_ArticleOffsets = null;
        m_ArticleLength = null;
        m_ArticleImage = null;
        m_ArticleCover = null;

        // For example, 200000 bytes free gives a 20000-symbol buffer and a 140000-byte budget for
        // covers.
        int memory = (int) Runtime.getRuntime().freeMemory();
        initCache(memory / 10, memory * 7 / 10);
    }

    public final int getByteAt(int offset) {   // retrieve char from article
        int data = -1;

        if ((offset >= dataBase) && (offset < limit)) {
            // A position more than m_ACapacity behind the decoder is no longer buffered, so
            // decoding restarts far enough back to refill the buffer up to it, and the entry cache
            // is emptied.
            if ((m_Offset - offset) > m_ACapacity)
            {
                int pos = offset - m_ACapacity + 1;

                if (pos < 0) {
                    pos = 0;
                }

                DecodeArticle(pos);

                m_AOfs = 0;

                clearCache(); // free entries memory
            }


            // Decodes forward until offset is decoded; a position ahead of the decoder costs one
            // GetSymbol for each symbol in between.
            for (; offset >= m_Offset; ) {
                int symbol = GetSymbol();

                if (symbol == m_CRSymbol) { // update entries if needed
                    // m_Offset - 1 is the CR symbol's own position, so findOrAddEntry reads the
                    // entry in place from the current stream position.
                    findOrAddEntry(m_Offset - 1);
                }

                // The buffer holds symbol indexes, not characters, and they are returned unsigned.
                m_ABuffer[m_AOfs] = (byte) symbol;
                m_AOfs++;

                if (m_AOfs == m_ACapacity) {
                    m_AOfs = 0;
                }
            }

            // The slot is counted back from m_AOfs and wrapped: with capacity 100, m_AOfs 10,
            // m_Offset 5000 and offset 4950, 10 - 50 = -40 becomes slot 60.
            int last = m_AOfs - (m_Offset - offset);

            for (; last < 0; last += m_ACapacity) {}

            data = m_ABuffer[last] & 0x000000FF;
        }

        return data;
    }

    public final int findOrAddEntry(int index) { // store this cover image or insert in entries
        int result = -1;

        // An entry at the same position is returned unchanged; otherwise the last free slot
        // (offset -1) is remembered.
        for (int i = 0; i < m_Entries; i++) {
            if (m_ArticleOffsets[i] == index) {
                return i;
            }

            if (m_ArticleOffsets[i] == -1) {
                result = i;
            }
        }

        // With no free slot, each of the seven arrays is copied one element longer, so an index
        // refers to the same entry in all of them.
        if (result < 0) {
            int[] buffer = new int[m_Entries + 1];
            if (m_ArticleTypes != null) {
                System.arraycopy(m_ArticleTypes, 0, buffer, 0, m_Entries);
                m_ArticleTypes = null;
            }
            m_ArticleTypes = buffer;
            m_ArticleTypes[m_Entries] = 0;

            buffer = new int[m_Entries + 1];
            if (m_ArticleExtra != null) {
                System.arraycopy(m_ArticleExtra, 0, buffer, 0, m_Entries);
                m_ArticleExtra = null;
            }
            m_ArticleExtra = buffer;
            m_ArticleExtra[m_Entries] = 0;

            buffer = new int[m_Entries + 1];
            if (m_ArticleData != null) {
                System.arraycopy(m_ArticleData, 0, buffer, 0, m_Entries);
                m_ArticleData = null;
            }
            m_ArticleData = buffer;
            m_ArticleData[m_Entries] = 0;

            buffer = new int[m_Entries + 1];
            if (m_ArticleOffsets != null) {
                System.arraycopy(m_ArticleOffsets, 0, buffer, 0, m_Entries);
                m_ArticleOffsets = null;
            }
            m_ArticleOffsets = buffer;
            m_ArticleOffsets[m_Entries] = -1;

            buffer = new int[m_Entries + 1];
            if (m_ArticleLength != null) {
                System.arraycopy(m_ArticleLength, 0, buffer, 0, m_Entries);
                m_ArticleLength = null;
            }
            m_ArticleLength = buffer;
            m_ArticleLength[m_Entries] = -1;

            byte[][] binary = new byte[m_Entries + 1][];
            if (m_ArticleImage != null) {
                System.arraycopy(m_ArticleImage, 0, binary, 0, m_Entries);
                m_ArticleImage = null;
            }
            m_ArticleImage = binary;
            m_ArticleImage[m_Entries] = null;

            Image[] view = new Image[m_Entries + 1];
            if (m_ArticleCover != null) {
                System.arraycopy(m_ArticleCover, 0, view, 0, m_Entries);
                m_ArticleCover = null;
            }
            m_ArticleCover = view;
            m_ArticleCover[m_Entries] = null;

            result = m_Entries;
            m_Entries++;
        }

        m_ArticleOffsets[result] = index; // try to read offset info

        boolean seek = false;

        // Reading in place needs the stream just past the CR; any other position is reached by
        // DecodeArticle plus one GetSymbol that consumes the CR.
        if (index != (m_Offset - 1)) {
            seek = true;
        }

        int savedOffset = m_Offset;

        if (seek) {
            DecodeArticle(index);
            GetSymbol();    // skip article spacer
        }

        m_ArticleTypes[result] = GetBits(8);
        m_ArticleLength[result] = GetBits(32);

        // entryEnd is the bit position just past the entry, from the declared length in bytes.
        int entryEnd = m_Current + (m_ArticleLength[result] << 3);

        switch (m_ArticleTypes[result])
        {
        // Types 1 and 2 start their data with a 32-bit value counted in the length, hence the 4
        // subtracted.
        case 1: // cover image data

            m_ArticleExtra[result] = GetBits(32);// image dimensions
            m_ArticleLength[result] -= 4;
            break;
        case 2: // text data
            m_ArticleExtra[result] = GetBits(32);

            m_ArticleLength[result] -= 4;
            break;
        }

        int evicted = 0;

        // Evicts the cover with the lowest text offset until the new one fits. Only decoded
        // covers count in m_TotalMem, so only they are evicted; with none left the new one loads.
        while ((m_TotalMem + entryMemorySize(result)) >= m_MemLimit) {   // reuse
                                                                    // previously
                                                                    // allocated
                                                                    // entries
            int lowest = Integer.MAX_VALUE;// bigger than any offset to start
            evicted = -1;

            for (int i = 0; i < m_Entries; i++) {
                if ((m_ArticleCover[i] != null) && (m_ArticleOffsets[i] < lowest)) {
                    evicted = i;
                    lowest = m_ArticleOffsets[i];
                }
            }

            if (evicted < 0) {
                break;
            }

            // The freed slot gets offset -1 so that a later call can reuse it.
            m_TotalMem -= entryMemorySize(evicted);

            if (m_ArticleImage[evicted] != null) {
                m_ArticleImage[evicted] = null;
            }

            if (m_ArticleCover[evicted] != null) {
                m_ArticleCover[evicted] = null;
            }

            m_ArticleOffsets[evicted] = -1;
        }

        m_ArticleCover[result] = null;
        // A length of 0 or less leaves no data buffer.
        if (m_ArticleLength[result] > 0) {
            m_ArticleImage[result] = new byte[m_ArticleLength[result]];

            if (m_ArticleImage[result] != null) {
                for (int i = 0; i < m_ArticleLength[result]; i++) {
                    m_ArticleImage[result][i] = (byte) GetBits(8);
                }
            }
        }

        m_ArticleCover[result] = null;

        switch (m_ArticleTypes[result]) {
        case 1:
            try {
                try {
                    // Only a decoded cover is added to m_TotalMem; type 2 data stays in
                    // m_ArticleImage and is not counted.
                    m_ArticleCover[result] = Image.createImage(m_ArticleImage[result], 0, m_ArticleLength[result]);
                    m_TotalMem += entryMemorySize(result);
                }
                catch (Exception e) {
                    m_ArticleCover[result] = null;
                }
            }
            catch (OutOfMemoryError e) {    // if free memory is low there
                                            // may be problems with creating
                                            // small image
                m_ArticleCover[result] = null;
            }
            m_ArticleImage[result] = null;  // don't need this data anymore

            // 0x80008 reads, in the layout entryMemorySize uses, as width 8 in the low 16 bits and
            // height 8 in the high 16 bits.
            if (m_ArticleCover[result] == null) {
                m_ArticleExtra[result] = 0x80008;
            }
            break;
        case 2:
            break;
        default:
            m_ArticleExtra[result] = 0x80008;
        }

        // A seek is undone by decoding to the saved position. When reading in place, the stream
        // moves to entryEnd only if reading stopped elsewhere, for example when a type 1 entry
        // declares 2 bytes but a 4-byte value was still read.
        if (seek) { // return to current text offset
            DecodeArticle(savedOffset);
        }
        else if (m_Current != entryEnd) {
            SetBitsOfs(entryEnd);
        }

        m_ArticleData[result] = m_ArticleExtra[result];

        return result;
    }

    public final void clearCache() { // free entries memory
        if (m_ArticleTypes != null) {
            m_ArticleTypes = null;
        }

        if (m_ArticleExtra != null) {
            m_ArticleExtra = null;
        }

        if (m_ArticleData != null) {
            m_ArticleData = null;
        }

        if (m_ArticleOffsets != null) {
            m_ArticleOffsets = null;
        }

        if (m_ArticleLength != null) {
            m_ArticleLength = null;
        }

        if (m_ArticleImage != null) {
            m_ArticleImage = null;
        }

        if (m_ArticleCover != null) {
            m_ArticleCover = null;
        }

        // The arrays are dropped, not cleared; findOrAddEntry rebuilds them from null.
        m_Entries = 0;
        m_TotalMem = 0;
    }

    public final int entryMemorySize(int index) { // return needed entry memory
        // The default estimate is data length plus 32. Type 1 uses width times height times 3 plus
        // 32, so extra 0x00400030 gives 48 x 64 x 3 + 32 = 9248; type 2 uses the length alone.
        int result = m_ArticleLength[index] + 32;

        switch (m_ArticleTypes[index])
        {
        case 1: // cover image

            int overhead = result - m_ArticleLength[index];
            int w = m_ArticleExtra[index] & 0xFFFF;
            int h = (m_ArticleExtra[index] >> 16) & 0xFFFF;
            result = overhead + w * h * 3;
            break;
        case 2: // text article
            result = m_ArticleLength[index];
            break;
        }

        return result;
    }

    public final void initCache(int size, int memory) { // init articles buffer
        if (m_ABuffer != null) {
            m_ABuffer = null;
        }

        clearCache();

        // A size of 0 or less frees the buffer and the cache and allocates nothing, keeping the
        // old capacity and budget.
        if (size > 0) {
            m_ACapacity = size;
            m_AOfs = 0;

            // m_ALimit caps the request once an earlier allocation has failed.
            if (m_ALimit > 0) {
                if (m_ACapacity > m_ALimit) {
                    m_ACapacity = m_ALimit;
                }
            }

            boolean resize = true;

            while (resize) {
                resize = false;

                try {
                    m_ABuffer = new byte[m_ACapacity];
                }
                catch (OutOfMemoryError e) {
                    // Each failure retries 128 bytes smaller and sets m_ALimit 128 below that:
                    // 20000 fails, the retry is 19872, and later calls are capped at 19744.
                    resize = true;
                    m_ACapacity -= 128;
                    m_ABuffer = null;
                    m_ALimit = m_ACapacity - 128;
                }
            }

            m_MemLimit =  memory;
            m_Entries = 0;
        }
    }
}
