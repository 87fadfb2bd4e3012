/*
 * Lays out text bytes read through getByteAt into lines that fit the view width, draws them into
 * an off-screen image, and shows that image inside margins in paint. relayout must run before
 * anything else. It sizes the view from properties, creates the back buffer and fonts, and
 * allocates five parallel arrays holding one packed layout slot per pixel row; these slots are
 * used as a ring that starts at topLine. It then jumps to a start position through setSetting(21).
 * layoutLine fills one slot by scanning forward or backward, scrollBy moves topLine and
 * pixelOffset and refills the view, and renderPage draws the slots and records the top position in
 * properties[21]. Keys call scrollBy directly or start a thread whose run loop calls scrollBy on a
 * timer; stateLock guards that thread's state, layoutLock the scrolling, renderLock the drawing,
 * and settingsLock the property writes made by setSetting and the key handlers.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageReader
  extends ResourceCache
  implements Runnable
{
  /**
   * True while an auto-scroll thread should keep stepping; run reads it under stateLock after each
   * step and exits once it is false.
   */
  private boolean autoScrolling = false;
  /**
   * Step kind for run: 1 and 2 scroll by line and by page, 4 scrolls one pixel up, and any other
   * value scrolls one pixel down.
   */
  private int scrollMode = 0;
  /**
   * Milliseconds run sleeps before each auto-scroll step.
   */
  private long scrollDelay = 100L;
  /**
   * While true, paint draws a centred clock instead of the page; key 0 sets it on press and clears
   * it on release.
   */
  private boolean showClock = false;
  /**
   * layoutLock serialises scrollBy, stateLock guards autoScrolling, scrollMode and scrollThread,
   * renderLock serialises renderPage, and settingsLock guards writes to properties.
   */
  private Object layoutLock = new Object();
  private Object stateLock = new Object();
  private Object renderLock = new Object();
  private Object settingsLock = new Object();
  public Thread scrollThread = null;
  /**
   * Size of the text area after margins; viewHeight is also the number of line slots, so one view
   * of lines of at least one pixel each always fits in the ring.
   */
  public int viewWidth;
  public int viewHeight;
  public Graphics bufferGraphics = null;
  public Image bufferImage = null;
  /**
   * Position of the first byte of each slot's line; setSetting(21) resets these to -1 so no cached
   * layout matches a new start.
   */
  public int[] lineStarts = null;
  /**
   * Position of the last byte of each slot's line, used as the cache key for backward layout and
   * to find the next line's start.
   */
  public int[] lineEnds = null;
  /**
   * Spaces on the line in the high half, total byte count in the low half, and bit 31 set when the
   * line ends in a hard break.
   */
  public int[] lineInfo = null;
  public int[] lineSizes = null;
  public int[] lineOffsets = null;
  /**
   * Ring index of the slot drawn first; every step past it wraps to 0 at viewHeight.
   */
  public int topLine = -1;
  /**
   * Slot of the last drawn line with a nonzero height, set by renderPage and used by scrollBy to
   * detect the end of the text.
   */
  public int lastLine;
  public int visibleLines;
  /**
   * Y just below the last drawn line; scrollBy subtracts viewHeight from it to stop pixel
   * scrolling once the text bottom reaches the view bottom.
   */
  public int bottomOffset;
  /**
   * Indexed by style bits 0 to 2: bit 0 bold, bit 1 italic, bit 2 underline, so index 5 is bold
   * underlined.
   */
  public Font[] fonts = new Font[8];
  public Font currentFont;
  /**
   * Last style applied to bufferGraphics, shared by layoutLine and renderPage so the font and
   * colour change only when a byte's style differs.
   */
  public int currentStyle;
  /**
   * Pixels of the top line scrolled above the view; renderPage starts drawing at minus this value.
   */
  public int pixelOffset;
  
  public PageReader()
  {
    for (int i = 0; i < 8; i++) {
      this.fonts[i] = null;
    }
    // Builds the buffer, slots and fonts and lays out the first page.
    relayout();
  }
  
  /**
   * Drops the back buffer, line slots and fonts, rebuilds them for the current view size and lays
   * out again from m_StartArticle.
   */
  public final void relayout()
  {
    // Auto-scroll stops before the slots are dropped, so its thread does not draw into them.
    stopAutoScroll();
    if (this.bufferGraphics != null) {
      this.bufferGraphics = null;
    }
    if (this.bufferImage != null) {
      this.bufferImage = null;
    }
    if (this.lineStarts != null) {
      this.lineStarts = null;
    }
    if (this.lineEnds != null) {
      this.lineEnds = null;
    }
    if (this.lineInfo != null) {
      this.lineInfo = null;
    }
    if (this.lineSizes != null) {
      this.lineSizes = null;
    }
    if (this.lineOffsets != null) {
      this.lineOffsets = null;
    }
    for (int i = 0; i < 8; i++) {
      if (this.fonts[i] != null) {
        this.fonts[i] = null;
      }
    }
    // Bit 0 of properties[6] marks a rotated view, so the screen width and height trade places
    // before the margins are taken off.
    if ((this.properties[6] & 0x1) == 0)
    {
      // properties[19] and [20] hold the screen size that paint stores from getWidth and
      // getHeight.
      this.viewWidth = this.properties[19];
      this.viewHeight = this.properties[20];
    }
    else
    {
      this.viewWidth = this.properties[20];
      this.viewHeight = this.properties[19];
    }
    // properties[14] to [17] are the left, right, top and bottom margins, the same areas paint
    // fills with the background colour.
    this.viewWidth -= this.properties[14] + this.properties[15];
    this.viewHeight -= this.properties[16] + this.properties[17];
    // A width of zero or less leaves the buffer and slots unset.
    if (this.viewWidth > 0)
    {
      // shrink the back buffer until it fits in memory
      boolean retry = true;
      // Each OutOfMemoryError takes one row off viewHeight and tries again; any other exception
      // ends the loop with no image.
      while (retry)
      {
        retry = false;
        try
        {
          try
          {
            this.bufferImage = Image.createImage(this.viewWidth, this.viewHeight);
          }
          catch (Exception e) {}
        }
        catch (OutOfMemoryError e)
        {
          retry = true;
          this.viewHeight -= 1;
          this.bufferImage = null;
        }
      }
      if (this.bufferImage != null) {
        this.bufferGraphics = this.bufferImage.getGraphics();
      }
      // Slots are sized from the possibly reduced height, so the ring never holds more lines than
      // the buffer has rows.
      this.lineStarts = new int[this.viewHeight];
      this.lineEnds = new int[this.viewHeight];
      this.lineInfo = new int[this.viewHeight];
      this.lineSizes = new int[this.viewHeight];
      this.lineOffsets = new int[this.viewHeight];
      // properties[2] picks the size: 1 gives medium, 2 large and anything else small.
      int fontSize = Font.SIZE_SMALL;
      if (this.properties[2] == 1) {
        fontSize = Font.SIZE_MEDIUM;
      } else if (this.properties[2] == 2) {
        fontSize = Font.SIZE_LARGE;
      }
      this.fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
      this.fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
      this.fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, fontSize);
      this.fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, fontSize);
      this.fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, fontSize);
      this.fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, fontSize);
      this.fonts[6] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, fontSize);
      this.fonts[7] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, fontSize);
      this.currentStyle = 0;
      // Colour 0 in m_Colors is the text colour from properties[12].
      this.m_Colors[0] = this.properties[12];
      // Style 0 selects the plain font and colour 0, matching the currentStyle reset above.
      this.currentFont = this.fonts[(this.currentStyle & 0x7)];
      this.bufferGraphics.setFont(this.currentFont);
      this.bufferGraphics.setColor(this.m_Colors[(this.currentStyle >> 4 & 0xF)]);
      // Applies the stored backlight choice through setBacklight.
      setBacklight(this.properties[18]);
      // Clamps the start position, lays out a full view from it and renders.
      setSetting(21, this.m_StartArticle);
    }
  }
  
  /**
   * Lays out one line into slot lineIndex and returns its height in pixels, or 0 when no bytes
   * were taken. With direction 1, startPos is the line's first byte; with -1 it is its last byte
   * and the line is built backward. counts[0] gathers bytes in state 0 (spaces before the text in
   * the scan direction), counts[1] the measured body, and counts[2] bytes after the body; state 3
   * ends the scan.
   */
  private int layoutLine(int lineIndex, int direction, int startPos)
  {
    // A slot that already starts (forward) or ends (backward) at startPos is reused without
    // rescanning.
    if (direction > 0)
    {
      if (this.lineStarts[lineIndex] == startPos) {
        return this.lineSizes[lineIndex] & 0xFFFF;
      }
    }
    else if (this.lineEnds[lineIndex] == startPos) {
      return this.lineSizes[lineIndex] & 0xFFFF;
    }
    int pos = startPos;
    int width = 0;
    int height = 0;
    int spacesOnLine = 0;
    int wordWidth = 0;
    int wordLength = 0;
    int state = 0;
    int[] counts = new int[3];
    for (int k = 0; k < 3; k++) {
      counts[k] = 0;
    }
    int b;
    if ((pos >= this.dataBase) || (this.limit <= pos))
    {
      boolean firstLine = false;
      // Going backward, a newline at startPos ends this line and is taken into it, so the scan
      // stops at the newline before it.
      if ((direction < 0) && 
        ((b = getByteAt(pos) & 0xFF) == this.newlineIndex))
      {
        firstLine = true;
        counts[0] += 1;
        pos--;
      }
      // The scan stops at end of line or on leaving the window from dataBase up to limit.
      while ((state != 3) && (this.dataBase <= pos) && (pos < this.limit))
      {
        int unicode = getByteAt(pos);
        b = unicode & 0xFF;
        if (b == this.newlineIndex)
        {
          // A line with nothing before its newline, or a backward first line, gets a minimum
          // height of 8.
          if ((counts[0] + counts[1] == 0) || (firstLine)) {
            height = Math.max(height, 8);
          }
          if (!firstLine) {
            if (state != 1) {
              counts[state] += 1;
            } else if (direction > 0) {
              counts[2] += 1;
            }
          }
          state = 3;
        }
        else
        {
          if (b == this.spaceIndex) {
            // Counts every space seen; trailing and leading spaces are subtracted again further
            // down.
            spacesOnLine++;
          }
          if (state == 1)
          {
            int charHeight = 0;
            int charWidth = 0;
            // m_CRSymbol marks an embedded entry whose size comes from m_ArticleData, packed
            // as height << 16 | width.
            if (b == this.m_CRSymbol)
            {
              int tableIndex = findOrAddEntry(pos);
              charHeight = this.m_ArticleData[tableIndex] >> 16 & 0xFFFF;
              charWidth = this.m_ArticleData[tableIndex] & 0xFFFF;
            }
            else
            {
              // The value from getByteAt carries the style above the low byte: bits 0 to 2 pick
              // the font and bits 4 to 7 the colour in m_Colors.
              int charStyle = unicode >> 8;
              if (charStyle != this.currentStyle)
              {
                this.currentFont = this.fonts[(charStyle & 0x7)];
                this.bufferGraphics.setFont(this.currentFont);
                this.bufferGraphics.setColor(this.m_Colors[(charStyle >> 4 & 0xF)]);
                this.currentStyle = charStyle;
              }
              charWidth = this.currentFont.charWidth(this.m_SymbolsEncoding[b]);
              charHeight = this.currentFont.getHeight();
            }
            // The byte would reach the view width, so the body ends. A body that is still empty
            // takes this one byte anyway, so an over-wide character still makes progress.
            if (width + charWidth >= this.viewWidth)
            {
              state++;
              if (counts[1] == 0)
              {
                counts[1] += 1;
                width = charWidth;
                height = charHeight;
              }
              if (b == this.spaceIndex)
              {
                spacesOnLine--;
              }
              else if (this.properties[1] == 1)
              {
                if (counts[1] != wordLength)
                {
                  counts[1] -= wordLength;
                  width -= wordWidth;
                }
                state = 3;
              }
            }
            else
            {
              wordLength++;
              wordWidth += charWidth;
              // Bytes below m_BreakSymbolsCount start a new word, so a wrapped line may end there.
              if (b < this.m_BreakSymbolsCount)
              {
                wordLength = 0;
                wordWidth = 0;
              }
              pos += direction;
              width += charWidth;
              height = Math.max(height, charHeight);
              counts[state] += 1;
            }
          }
          else if (b == this.spaceIndex)
          {
            pos += direction;
            counts[state] += 1;
          }
          else
          {
            if (b == this.newlineIndex)
            {
              pos += direction;
              counts[state] += 1;
            }
            // A non-space byte moves state 0 to the body and ends the line in state 2.
            state++;
          }
        }
      }
    }
    // Adds the line spacing in properties[0], which may be negative, and keeps the result at least
    // 1; a line of only spaces or a newline is 8 high.
    int lineHeight = height;
    if (lineHeight != 0)
    {
      lineHeight += this.properties[0];
      if (lineHeight <= 0) {
        lineHeight = 1;
      }
    }
    else if (counts[0] + counts[2] > 0)
    {
      lineHeight = 8;
    }
    // A backward scan turns the last byte into the first: last byte 120 with counts 1, 10 and 2
    // covers 13 bytes, so the start becomes 108.
    if (direction == -1) {
      startPos -= counts[0] + counts[1] + counts[2] - 1;
    }
    // Last body byte: the start plus the count of bytes before the body plus the body length minus
    // one.
    int endPos = startPos + counts[(1 - direction)] + counts[1] - 1;
    int lineCount = counts[0] + counts[1] + counts[2];
    boolean lineBreak = false;
    if (lineCount > 0)
    {
      b = getByteAt(startPos + counts[0] + counts[1] + counts[2] - 1) & 0xFF;
      if (b == this.newlineIndex) {
        lineBreak = true;
      }
    }
    int spaceCharWidth = this.currentFont.charWidth(' ');
    if (startPos < endPos)
    {
      // Spaces at the end of the body move into the trailing count, and their width, taken as that
      // of ' ' in the current font, comes off the line width, so justification sees only inner
      // spaces.
      while (((getByteAt(endPos) & 0xFFFF) == this.spaceIndex) && (endPos < this.limit))
      {
        counts[1] -= 1;
        counts[(1 + direction)] += 1;
        endPos--;
        spacesOnLine--;
        width -= spaceCharWidth;
      }
    }
    if (direction < 0)
    {
      // Going backward, spaces that open the body move into the leading count.
      int bodyStart = startPos + counts[2];
      while (((getByteAt(bodyStart) & 0xFFFF) == this.spaceIndex) && (bodyStart < this.limit))
      {
        counts[1] -= 1;
        counts[2] += 1;
        bodyStart++;
        spacesOnLine--;
        width -= spaceCharWidth;
      }
    }
    if ((lineCount = counts[0] + counts[1] + counts[2]) > 0) {
      // A line also counts as hard-broken when it reaches m_CharsCount or the next byte is a newline.
      if ((startPos + lineCount >= this.m_CharsCount) || ((b = getByteAt(startPos + lineCount) & 0xFF) == this.newlineIndex)) {
        lineBreak = true;
      }
    }
    // packed as: spaces << 16 | chars, width << 16 | height, leading << 16 | body
    this.lineStarts[lineIndex] = startPos;
    this.lineEnds[lineIndex] = (startPos + lineCount - 1);
    this.lineInfo[lineIndex] = (spacesOnLine << 16 | lineCount);
    this.lineSizes[lineIndex] = (width << 16 | lineHeight);
    this.lineOffsets[lineIndex] = (counts[(1 - direction)] << 16 | counts[1]);
    // renderPage reads this bit as the hard-break flag, which turns justification off for the
    // line.
    if (lineBreak) {
      this.lineInfo[lineIndex] |= 0x80000000;
    }
    return lineHeight;
  }
  
  /**
   * Clears the back buffer and draws the slots from topLine down, starting pixelOffset above the
   * view. It updates lastLine and bottomOffset, draws the position markers, and repaints unless a
   * scroll thread is stopping.
   */
  private void renderPage()
  {
    synchronized (this.renderLock)
    {
      int lineCount = this.visibleLines;
      if (lineCount > 0) {
        // Records the top line's start as the reading position, the same index setSetting(21)
        // jumps to.
        this.properties[21] = this.lineStarts[this.topLine];
      }
      this.bufferGraphics.setStrokeStyle(Graphics.SOLID);
      this.bufferGraphics.setColor(this.properties[11]);
      this.bufferGraphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
      this.bufferGraphics.setColor(this.m_Colors[(this.currentStyle >> 4 & 0xF)]);
      int line = this.topLine;
      int lineTop = -this.pixelOffset;
      for (; lineCount > 0; line++)
      {
        if (line == this.viewHeight) {
          line = 0;
        }
        int flags = this.lineInfo[line] >> 16;
        int hardBreak = flags >> 15 & 0x1;
        int spaceCount = flags & 0x7F;
        int lineHeight = this.lineSizes[line] & 0xFFFF;
        int lineWidth = this.lineSizes[line] >> 16;
        int exSpace = 0;
        int addSpaces = 0;
        if (spaceCount > 0)
        {
          // Justification spreads the spare width over the spaces. Example: viewWidth 100,
          // lineWidth 90 and 3 spaces give exSpace 3 and addSpaces 4; the first two spaces gain 3
          // each and the last gains the remaining 4, so the line ends at 100.
          exSpace = (this.viewWidth - lineWidth) / spaceCount;
          addSpaces = this.viewWidth - lineWidth - (spaceCount - 1) * exSpace;
        }
        // Only the body is drawn: leading spaces are skipped and the trailing count is never
        // reached.
        int startPos = this.lineStarts[line] + (this.lineOffsets[line] >> 16);
        int endPos = startPos + (this.lineOffsets[line] & 0xFFFF);
        int charWidth = 0;
        int charHeight = 0;
        int x = 0;
        // lineBottom is the bottom of the text area without the line spacing; characters and
        // entries are drawn with their top at lineBottom minus their height, so they share a bottom
        // edge.
        int lineBottom = lineTop + lineHeight - this.properties[0];
        int charStyle;
        for (int pos = startPos; pos < endPos; pos++)
        {
          int unicode = getByteAt(pos);
          int b = unicode & 0xFF;
          charStyle = unicode >> 8;
          if (charStyle != this.currentStyle)
          {
            this.currentFont = this.fonts[(charStyle & 0x7)];
            this.bufferGraphics.setFont(this.currentFont);
            this.bufferGraphics.setColor(this.m_Colors[(charStyle >> 4 & 0xF)]);
            this.currentStyle = charStyle;
          }
          if (b != this.newlineIndex) {
            // Embedded entries take their width from m_ArticleData and are drawn by
            // drawSpecialChar with their bottom on lineBottom.
            if (b == this.m_CRSymbol)
            {
              int tableIndex = findOrAddEntry(pos);
              charWidth = this.m_ArticleData[tableIndex] & 0xFFFF;
              drawSpecialChar(tableIndex, x, lineBottom - (this.m_ArticleData[tableIndex] >> 16 & 0xFFFF));
            }
            else
            {
              charWidth = this.currentFont.charWidth(this.m_SymbolsEncoding[b]);
              charHeight = this.currentFont.getHeight();
              this.bufferGraphics.drawChar(this.m_SymbolsEncoding[b], x, lineBottom - charHeight, Graphics.TOP | Graphics.LEFT);
            }
          }
          x += charWidth;
          if (b == this.spaceIndex)
          {
            // justify: spread the remaining width over the spaces
            if ((this.properties[3] == 1) && (hardBreak == 0) && (endPos < this.limit)) {
              if (spaceCount != 1)
              {
                x += exSpace;
                if ((addSpaces == spaceCount - 1) && (addSpaces > 0))
                {
                  x++;
                  addSpaces--;
                }
              }
              else
              {
                x += addSpaces;
              }
            }
            spaceCount--;
          }
        }
        lineTop += lineHeight;
        if (lineHeight > 0) {
          this.lastLine = line;
        }
        lineCount--;
      }
      this.bottomOffset = lineTop;
      int color = this.bufferGraphics.getColor();
      this.bufferGraphics.setColor(this.properties[13]);
      // The top position relative to dataBase sets where the markers go.
      int pos = this.lineStarts[this.topLine] - this.dataBase;
      if (this.properties[4] == 1)
      {
        int markerTop;
        int markerLength = 3;
        // Markers are 3 pixels long on the right and bottom edges, placed in proportion to the top
        // position over m_TextLength. Example: viewHeight 200 and a position halfway through
        // m_TextLength put the vertical marker at row 100.
        markerTop = this.viewHeight * pos / this.m_TextLength;
        this.bufferGraphics.drawLine(this.viewWidth - 1, markerTop, this.viewWidth - 1, markerTop + markerLength);
      }
      if (this.properties[5] == 1)
      {
        int markerLeft;
        int markerLength = 3;
        markerLeft = this.viewWidth * pos / this.m_TextLength;
        this.bufferGraphics.drawLine(markerLeft, this.viewHeight - 1, markerLeft + markerLength, this.viewHeight - 1);
      }
      this.bufferGraphics.setColor(color);
      // While a thread is being stopped, autoScrolling is false but scrollThread is still set, so
      // the repaint is left to stopAutoScroll after its join.
      if ((this.autoScrolling) || (this.scrollThread == null)) {
        repaint();
      }
    }
  }
  
  /**
   * Draws the entry's cover image if it has one. Otherwise type 2 draws nothing, and any other
   * type draws a red box of the entry's width and height, with the previous colour restored
   * afterwards.
   */
  private void drawSpecialChar(int tableIndex, int x, int y)
  {
    boolean badImage = true;
    if (this.m_ArticleCover[tableIndex] != null)
    {
      this.bufferGraphics.drawImage(this.m_ArticleCover[tableIndex], x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    switch (this.m_ArticleTypes[tableIndex])
    {
    case 2: 
      badImage = false;
      break;
    }
    if (badImage)
    {
      int color = this.bufferGraphics.getColor();
      this.bufferGraphics.setColor(255, 0, 0);
      this.bufferGraphics.fillRect(x, y, this.m_ArticleData[tableIndex] & 0xFFFF, this.m_ArticleData[tableIndex] >> 16 & 0xFFFF);
      this.bufferGraphics.setColor(color);
    }
  }
  
  /**
   * Stores a property under settingsLock. Index 21 is the reading position: a value below dataBase
   * becomes dataBase, one above limit becomes limit - 1, and the view is laid out afresh from it.
   */
  public final void setSetting(int index, int value)
  {
    if (index == 21)
    {
      if (value < this.dataBase) {
        value = this.dataBase;
      } else if (value > this.limit) {
        value = this.limit - 1;
      }
    }
    synchronized (this.settingsLock)
    {
      this.properties[index] = value;
    }
    if (index == 21)
    {
      // Stops auto-scroll so no thread reads the slots while they are reset.
      stopAutoScroll();
      for (int i = 0; i < this.viewHeight; i++)
      {
        this.lineStarts[i] = -1;
        this.lineEnds[i] = -1;
      }
      this.pixelOffset = 0;
      int totalHeight = -this.pixelOffset;
      this.visibleLines = 0;
      // Lays out forward into slots 0, 1, 2 and so on, each starting where the last ended, until a
      // line has no height or the lines fill viewHeight.
      for (;;)
      {
        int lineHeight = layoutLine(this.visibleLines, 1, value);
        totalHeight += lineHeight;
        value += (this.lineInfo[this.visibleLines] & 0xFFFF);
        if (lineHeight > 0) {
          this.visibleLines += 1;
        }
        if ((lineHeight <= 0) || (totalHeight >= this.viewHeight)) {
          break;
        }
      }
      this.topLine = 0;
      renderPage();
    }
  }
  
  public final int getSetting(int index)
  {
    return this.properties[index];
  }
  
  /**
   * Scrolls by pixels (type 0), lines (type 1) or pages (type 2), negative lines meaning up. It
   * lays out any new lines met, refills the view from topLine, and renders. Every call with
   * nonzero lines ends with renderPage.
   */
  private void scrollBy(int type, int lines)
  {
    synchronized (this.layoutLock)
    {
      if (lines != 0) {
        switch (type)
        {
        case 0: 
          if (lines > 0)
          {
            // At the end of the text, a pixel step is limited to what keeps the last line at the
            // view bottom; once bottomOffset equals viewHeight the step is 0 and nothing moves.
            if (this.lineEnds[this.lastLine] + 1 >= this.limit) {
              lines = Math.min(this.bottomOffset - this.viewHeight, lines);
            }
            if (lines > 0)
            {
              this.pixelOffset += lines;
              int lineSize = this.lineSizes[this.topLine] & 0xFFFF;
              // Once the top line has scrolled fully off, the next slot becomes the top and the
              // overflow is kept as the new offset.
              if (this.pixelOffset >= lineSize)
              {
                this.pixelOffset -= lineSize;
                this.topLine += 1;
                if (this.topLine == this.viewHeight) {
                  this.topLine = 0;
                }
              }
            }
          }
          else
          {
            this.pixelOffset += lines;
            int lastHeight = 1;
            // A negative offset pulls in earlier lines, laid out backward into the slot before
            // topLine, until the offset is nonnegative, the text start is reached (offset 0), or a
            // line comes back empty.
            while ((this.pixelOffset < 0) && (lastHeight > 0))
            {
              if (this.lineStarts[this.topLine] == this.dataBase)
              {
                this.pixelOffset = 0;
              }
              else
              {
                int line = this.topLine;
                if (this.topLine == 0) {
                  this.topLine = (this.viewHeight - 1);
                } else {
                  this.topLine -= 1;
                }
                lastHeight = layoutLine(this.topLine, -1, this.lineStarts[line] - 1);
                this.pixelOffset += lastHeight;
                if (lastHeight > 0) {
                  this.visibleLines += 1;
                }
              }
            }
          }
          break;
        case 1: 
          if (lines > 0)
          {
            int extra = 0;
            // Snapping a partly scrolled top line back into place uses up one step.
            if (this.pixelOffset != 0)
            {
              this.pixelOffset = 0;
              lines--;
            }
            int line = this.lastLine;
            // Lays out the lines after the last drawn one and moves topLine down by as many lines
            // as were added.
            while ((this.lineEnds[line] + 1 < this.limit) && (lines != 0))
            {
              lines--;
              extra++;
              int nextStart = this.lineEnds[(line++)] + 1;
              if (line == this.viewHeight) {
                line = 0;
              }
              layoutLine(line, 1, nextStart);
            }
            // At the end of the text, a view overflowing at the bottom still moves one line, as
            // long as more than one line is shown.
            if ((extra == 0) && (this.bottomOffset >= this.viewHeight) && (this.topLine != this.lastLine)) {
              extra++;
            }
            this.topLine += extra;
            if (this.topLine >= this.viewHeight) {
              this.topLine -= this.viewHeight;
            }
          }
          else
          {
            int extra = 0;
            if (this.pixelOffset != 0)
            {
              this.pixelOffset = 0;
              lines++;
            }
            int line = this.topLine;
            while ((this.lineStarts[line] > this.dataBase) && (lines != 0))
            {
              lines++;
              extra++;
              int nextEnd = this.lineStarts[line] - 1;
              if (line == 0) {
                line = this.viewHeight - 1;
              } else {
                line--;
              }
              layoutLine(line, -1, nextEnd);
            }
            this.topLine -= extra;
            if (this.topLine < 0) {
              this.topLine += this.viewHeight;
            }
          }
          break;
        case 2: 
          int offset;
          if (lines > 0) {
            for (; lines > 0; lines--)
            {
              offset = this.pixelOffset;
              if (this.pixelOffset != 0) {
                this.pixelOffset = 0;
              }
              // For each page, topLine moves forward while the top line ends inside the view, or
              // while it alone is taller than the view, so the first line not fully shown becomes
              // the new top.
              while ((((offset + (this.lineSizes[this.topLine] & 0xFFFF) < this.viewHeight) || ((offset == 0) && ((this.lineSizes[this.topLine] & 0xFFFF) > this.viewHeight))) && (this.lineEnds[this.topLine] + 1 < this.limit)))
              {
                offset += (this.lineSizes[this.topLine] & 0xFFFF);
                int nextStart = this.lineEnds[(this.topLine++)] + 1;
                if (this.topLine == this.viewHeight) {
                  this.topLine = 0;
                }
                layoutLine(this.topLine, 1, nextStart);
              }
            }
          } else {
            for (; lines < 0; lines++) {
              offset = this.pixelOffset;
              if (this.pixelOffset != 0) {
                this.pixelOffset = 0;
              }
              // Going up, the same walk runs backward, laying out earlier lines until about a
              // view's height has been passed or the text start is reached.
              while ((((offset + (this.lineSizes[this.topLine] & 0xFFFF) < this.viewHeight) || ((offset == 0) && ((this.lineSizes[this.topLine] & 0xFFFF) > this.viewHeight))) && (this.lineStarts[this.topLine] > this.dataBase)))
              {
                offset += (this.lineSizes[this.topLine] & 0xFFFF);
                int nextEnd = this.lineStarts[this.topLine] - 1;
                if (this.topLine == 0) {
                  this.topLine = (this.viewHeight - 1);
                } else {
                  this.topLine -= 1;
                }
                layoutLine(this.topLine, -1, nextEnd);
              }
            }
          }
          break;
        }
        // Refills the view from topLine and recounts visibleLines; slots whose start is unchanged
        // return their cached height.
        int totalHeight = -this.pixelOffset;
        this.visibleLines = 0;
        int line = this.topLine;
        int startPos = this.lineStarts[line];
        for (;;)
        {
          int lineHeight = layoutLine(line, 1, startPos);
          
          totalHeight += lineHeight;
          startPos += (this.lineInfo[line] & 0xFFFF);
          if (lineHeight > 0)
          {
            this.visibleLines += 1;
            line++;
            if (line == this.viewHeight) {
              line = 0;
            }
          }
          if ((lineHeight <= 0) || (totalHeight >= this.viewHeight)) {
            break;
          }
        }
        renderPage();
      }
    }
  }
  
  public final void paint(Graphics g)
  {
    // A changed screen size is stored in properties[19] and [20] and the whole layout is rebuilt.
    if ((getWidth() != getSetting(19)) || (getHeight() != getSetting(20)))
    {
      setSetting(19, getWidth());
      setSetting(20, getHeight());
      relayout();
    }
    if (!this.showClock)
    {
      // The back buffer goes to drawRotatedImage at the left and top margin together with the
      // rotation flag, and the four margins are then filled with the background colour.
      drawRotatedImage(g, this.properties[14], this.properties[16], this.bufferImage, this.properties[6]);
      g.setColor(this.properties[11]);
      if (this.properties[14] > 0) {
        g.fillRect(0, 0, this.properties[14], this.properties[20]);
      }
      if (this.properties[15] > 0) {
        g.fillRect(this.properties[19] - this.properties[15], 0, this.properties[19], this.properties[20]);
      }
      if (this.properties[16] > 0) {
        g.fillRect(0, 0, this.properties[19], this.properties[16]);
      }
      if (this.properties[17] > 0) {
        g.fillRect(0, this.properties[20] - this.properties[17], this.properties[19], this.properties[20]);
      }
    }
    else
    {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      g.setFont(font);
      g.setColor(this.properties[11]);
      g.fillRect(0, 0, this.properties[19], this.properties[20]);
      g.setColor(this.properties[12]);
      
      // Hours and minutes come straight from milliseconds since the epoch with no time zone
      // applied, so the clock shows UTC. Example: 3,723,000 ms is 62 minutes, giving "01:02".
      long time = System.currentTimeMillis();
      
      int min = (int)(time / 60000L % 60L);
      
      int hours = (int)(time / 60000L / 60L % 24L);
      
      String t = "";
      if (hours < 10) {
        t = t + "0";
      }
      t = t + Integer.toString(hours);
      t = t + ":";
      if (min < 10) {
        t = t + "0";
      }
      t = t + Integer.toString(min);
      int tWidth = font.stringWidth(t);
      int tHeight = font.getHeight();
      g.drawString(t, (getWidth() - tWidth) / 2, (getHeight() - tHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  public final void keyPressed(int keyCode)
  {
    int ga = getGameAction(keyCode);
    
    System.out.println("keyCode=" + keyCode);
    System.out.println("gakeyCode=" + ga);
    // These three key codes leave the page: the current screen is saved in m_Prev and m_Menu is
    // shown.
    if ((keyCode == -6) || (keyCode == -7) || (keyCode == -5))
    {
      this.m_Prev = SeBook.display.getCurrent();
      SeBook.display.setCurrent(this.m_Menu);
      return;
    }
    // Game actions are turned into number keys so the navigation keys and the keypad share one set
    // of cases.
    switch (getGameAction(keyCode))
    {
    case UP: 
      keyCode = KEY_NUM2;
      break;
    case LEFT: 
      keyCode = KEY_NUM4;
      break;
    case RIGHT: 
      keyCode = KEY_NUM6;
      break;
    case DOWN: 
      keyCode = KEY_NUM8;
      break;
    case FIRE: 
      keyCode = KEY_NUM5;
    }
    switch (keyCode)
    {
    case KEY_NUM0: 
      this.showClock = true;
      repaint();
      break;
    case KEY_NUM1: 
      synchronized (this.settingsLock)
      {
        // '1' and '7' change properties[9], the delay '5' starts auto-scroll with, by 100 ms;
        // '7' stops at 1 ms, the options' minimum.
        this.properties[9] += 100;
        return;
      }
    case KEY_NUM2: 
      // 2 and 8 move one line up and down; 4 and 6 move one page.
      scrollBy(1, -1);
      return;
    case KEY_NUM3: 
      synchronized (this.settingsLock)
      {
        // Holding 3 scrolls upward pixel by pixel at the delay in properties[10], and keyReleased
        // stops it; 9 does the same with mode 5, which run treats as downward.
        startAutoScroll(4, this.properties[10]);
        return;
      }
    case KEY_NUM4: 
      scrollBy(2, -1);
      return;
    case KEY_NUM5: 
      // The running state is read under stateLock, which is then released, because stopAutoScroll
      // takes that lock itself and waits for the thread.
      boolean doStart = false;
      synchronized (this.stateLock)
      {
        doStart = !this.autoScrolling;
      }
      synchronized (this.settingsLock)
      {
        // Key 5 toggles auto-scroll in the mode stored in properties[8]; a value of 0 or less
        // leaves 5 without effect.
        if (this.properties[8] > 0) {
          if (doStart) {
            startAutoScroll(this.properties[8], this.properties[9]);
          } else {
            stopAutoScroll();
          }
        }
        return;
      }
    case KEY_NUM6: 
      scrollBy(2, 1);
      return;
    case KEY_NUM7: 
      synchronized (this.settingsLock)
      {
        this.properties[9] = Math.max(1, this.properties[9] - 100);
        return;
      }
    case KEY_NUM8: 
      scrollBy(1, 1);
      return;
    case KEY_NUM9: 
      synchronized (this.settingsLock)
      {
        startAutoScroll(5, this.properties[10]);
      }
    }
  }
  
  /**
   * Releasing 0 hides the clock, and releasing 3 or 9 ends the hold-to-scroll they started.
   */
  public final void keyReleased(int keyCode)
  {
    switch (getGameAction(keyCode))
    {
    case FIRE: 
      keyCode = KEY_NUM5;
    }
    switch (keyCode)
    {
    case KEY_NUM0: 
      this.showClock = false;
      repaint();
      break;
    case KEY_NUM3: 
      stopAutoScroll();
      break;
    case KEY_NUM9: 
      stopAutoScroll();
    }
  }
  
  /**
   * Sleeps scrollDelay, then makes one step under stateLock and checks the flag. After
   * stopAutoScroll clears the flag, the thread can finish at most the step it has already begun.
   */
  public final void run()
  {
    boolean running = true;
    while (running)
    {
      try
      {
        Thread.yield();
        Thread.sleep(this.scrollDelay);
      }
      catch (Exception e) {}
      synchronized (this.stateLock)
      {
        if ((this.scrollMode == 1) || (this.scrollMode == 2)) {
          scrollBy(this.scrollMode, 1);
        } else if (this.scrollMode == 3) {
          scrollBy(0, 1);
        } else if (this.scrollMode == 4) {
          scrollBy(0, -1);
        } else {
          scrollBy(0, 1);
        }
        running = this.autoScrolling;
      }
    }
  }
  
  /**
   * Ignored while a scroll is running, so only one thread exists. A refusal to set the priority
   * is ignored.
   */
  private void startAutoScroll(int mode, int delay)
  {
    synchronized (this.stateLock)
    {
      if (!this.autoScrolling)
      {
        this.autoScrolling = true;
        this.scrollMode = mode;
        this.scrollDelay = delay;
        this.scrollThread = new Thread(this);
        try
        {
          this.scrollThread.setPriority(Thread.MIN_PRIORITY);
        }
        catch (Exception e) {}
        this.scrollThread.start();
      }
    }
  }
  
  /**
   * Clears the flag under stateLock but joins outside it, because run takes stateLock on every
   * step and would block forever against a held lock. It repaints after the join, since renderPage
   * skips repainting while the thread is stopping.
   */
  public final void stopAutoScroll()
  {
    synchronized (this.stateLock)
    {
      if (this.scrollThread != null) {
        this.autoScrolling = false;
      }
    }
    if (this.scrollThread != null)
    {
      try
      {
        this.scrollThread.join();
      }
      catch (Exception e) {}
      repaint();
    }
    synchronized (this.stateLock)
    {
      this.scrollThread = null;
    }
  }
  
  /**
   * Passes level 255 to DeviceControl.setLights for light 0 when s is 1, and level 0 for any other
   * value below 2; 2 or more leaves the light unchanged.
   */
  public static void setBacklight(int s)
  {
    if (s < 2)
    {
      if (s == 1) {
        DeviceControl.setLights(0, 255);
      } else {
        DeviceControl.setLights(0, 0);
      }
    }
  }
}
