/*
 * Loads the game's text strings from resource pairs and draws them with two bitmap fonts. It also
 * draws small numbers, loads images, saves and restores game state in a record store, and returns
 * random ints. loadData must run before any draw or measure call, because those index glyphData
 * and lineOffsets by string number. Each string byte is a glyph code: it picks a cell on the font
 * sheet and an entry in a width table, with ':' as a line break and ';' as an end marker. saveGame
 * and loadGame share one field order on GameCanvas.instance, so a change to one must be mirrored
 * in the other.
 */
package dalbelio.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Assets
{
  public  static final String[] imageNames = {
    "kalitka.png", "kpp_sign.png", "vorota1.png", "vorota1otr.png", "window.png",
    "antenn.png", "dver.png", "dverotr.png", "roof_ugol1.png", "roof1.png", "roof_ugol2.png",
    "rooftop.png", "kazarma_sign.png", "koluchka.png", "guba_sign.png", "roof2.png",
    "stolovaya_sign.png", "stolovaya_tube.png", "stvol.png", "graph.png", "krovat.png",
    "lampa.png", "sign.png", "taburet.png", "roof_blue.png", "luja.png", "kastrulia.png",
    "kotel.png", "sifa.png", "stol.png", "stol_nojka.png", "tir.png", "stolovaya_sign2.png",
    "urna.png", "shtab_sign.png", "plakat_stroi.png", "lazaret_sign.png", "window_sec_floor.png",
    "putin.png", "table.png", "safe.png", "shkaf_sapogi.png", "shkaf_forma.png", "shkaf_kepka.png",
    "med_shkaf.png", "med_sign.png", "salaga.png", "colonel1.png", "dej.png", "dembel.png",
    "kapter.png", "medsestra.png", "povar.png", "sergeant.png", "podsolnuh.png", "podsolnuh1.png",
    "kolhoz_sign.png", "magazin_sign.png", "kassa.png", "beer.png", "beer_bar.png", "bar_stol.png",
    "pochta_sign.png", "bar_sign.png", "vorota_big.png", "rooftop_blue.png", "morf_sign.png",
    "steklo.png", "bar_light.png", "bar_stul.png", "mihalych.png", "istruktor.png", "security.png",
    "barman.png", "babka.png", "officiant.png", "prodavschitsa.png", "postal.png", "fonar.png",
    "dver_night.png", "crate.png", "crate2.png", "crate3.png", "window_night.png", "codelock.png",
    "colonel2.png", "terror1.png", "terror2.png"};

  /**
   * One byte array per string, filled by loadData. CodeCracker also rewrites strings 260, 261 and
   * 262 in place.
   */
  public static byte[][] glyphData    = new byte[0][];
  /**
   * For each string, the byte index where each of its lines starts. Only drawTextLine reads it.
   */
  public static int[][]  lineOffsets = new int[0][];

  private static Random  random       = new Random();

  public static Image    fontImage;
  public static Image    smallFontImage;
  /**
   * Pixel advance of each large-font glyph, indexed by glyph code. Every draw and measure adds 1
   * pixel of spacing on top.
   */
  public static int[]    glyphWidths  = {5, 5, 5, 5, 7, 5, 7, 5, 6, 6, 5, 6, 7, 6, 5, 6, 5, 5, 6, 6, 8,
                                         6, 7, 6, 7, 8, 7, 8, 5, 5, 9, 5, 5, 3, 5, 5, 5, 5, 5, 6, 5, 5,
                                         2, 5, 2, 2, 2, 4, 4, 5, 4, 3, 3, 3, 5, 4, 1, 1, 1, 1, 8, 5, 2, 7, 5, 6};
  /**
   * Advance widths for smallFontImage, used the same way as glyphWidths but by drawSmallText and
   * measureSmallText.
   */
  public static int[]    smallGlyphWidths  = {7, 7, 7, 7, 9, 7, 10, 7, 7, 7, 7, 7, 9, 7, 7, 7, 7,
                                         7, 8, 7, 10, 8, 8, 7, 8, 9, 9, 10, 7, 7, 10, 7,
                                         5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                                         5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};

  public static int      textBoxY; // top of the text box, above the bottom bar
  /**
   * CodeCracker subtracts this from the screen height to find where its panel ends.
   */
  public static int      textBoxHeight = 50;


  // <name>.dat holds the byte strings, <name>.len the line start offsets of each string
  public static final void loadData(String filename)
  {
    // Cleared first, so a failure before allocation leaves glyphData null rather than holding the
    // previous set. A failure partway leaves later entries null.
    glyphData = null;
    InputStream inputstream = null;
    InputStream lenInputstream = null;

    try {
      // getClass() on a String gives String.class, so the name needs a leading '/' to resolve from
      // the jar root rather than a package path.
      inputstream = filename.getClass().getResourceAsStream(filename + ".dat");
      lenInputstream = filename.getClass().getResourceAsStream(filename + ".len");
      DataInputStream datainputstream = new DataInputStream(inputstream);
      DataInputStream lenDatainputstream = new DataInputStream(lenInputstream);
      // The .dat stream starts with a big-endian short count of strings. The .len stream has no
      // count of its own and is read in step with .dat, one entry per string, so both files must
      // list strings in the same order.
      int i = datainputstream.readShort();
      glyphData = new byte[i][];
      lineOffsets = new int[i][];

      for(int k = 0; k < i; k++) {
        short dataLength = datainputstream.readShort();
        // The offset count is a signed byte, so a string can have at most 127 lines. A larger
        // value reads as negative, and the allocation below throws.
        short offsetCount = (short) lenDatainputstream.readByte();
        glyphData[k] = new byte[dataLength];
        lineOffsets[k] = new int[offsetCount];
        for(int j = 0; j < offsetCount; j++) {
          short offset = lenDatainputstream.readShort();
          lineOffsets[k][j] = offset;
        }

        for(int l = 0; l < dataLength; l++) {
          // At end of stream read() returns -1, which the cast stores as byte -1 instead of
          // raising an error.
          int c = datainputstream.read();
          glyphData[k][l] = (byte)c;
        }
      }

    } catch(Exception exception) {
      // Errors are printed and swallowed, so callers continue with whatever was loaded.
      exception.printStackTrace();
    } finally {
      try {
        if(inputstream != null) {
          inputstream.close();
        }
        if(lenInputstream != null) {
          lenInputstream.close();
        }
      } catch(Exception exception) {
      }
    }
  }


  /**
   * Draws a whole string with the large font, starting at (startX, startY). The clip is left on
   * the last glyph cell, so callers reset the clip before drawing anything else.
   */
  public static final void drawText(Graphics g, int startX, int startY, int stringIndex)
  {
    int lineY    = startY;
    int tmpWidth = startX;

    for(int i = 0; i < glyphData[stringIndex].length; i++) {
      byte curChar = glyphData[stringIndex][i];

      if(curChar == ':')
      {
        // A line is 11 pixels tall: a 10-pixel cell plus 1 pixel of gap.
        lineY += 11;
        tmpWidth = startX;
      }
      else
      {
        if(curChar == ';') {
          return;
        }
        // Code 55 draws nothing and only advances, by glyphWidths[55] + 1 = 5 pixels, so it acts
        // as a blank.
        if(curChar == 55) {
          tmpWidth += glyphWidths[curChar] + 1;
        }
        else if(curChar >= 60)
        {
          // Codes 60 and up take the sheet cell four lower, while their width is still looked up
          // by the original code. For example, code 62 uses cell 58, which is row 7, column 2.
          int charToDraw = curChar - 4;
          int curLine = (charToDraw & 0xf8) >> 3;
          int curColumn = charToDraw & 7;
          g.setClip(tmpWidth, lineY, 8, 10);
          g.drawImage(fontImage, tmpWidth - (curColumn * 8), lineY - (curLine * 10), Graphics.LEFT | Graphics.TOP);
          tmpWidth += glyphWidths[curChar] + 1;
        }
        else
        {
          // The sheet is 8 cells wide with 8x10 cells: the low 3 bits give the column and the rest
          // give the row. The image is shifted by the cell origin and clipped to 8x10, so only
          // that one cell shows. For example, code 33 is row 4, column 1, so the image is drawn at
          // (x-8, y-40).
          int curLine = (curChar & 0xf8) >> 3;
          int curColumn = curChar & 7;

          g.setClip(tmpWidth, lineY, 8, 10);
          g.drawImage(fontImage, tmpWidth - (curColumn * 8), lineY - (curLine * 10), Graphics.LEFT | Graphics.TOP);
          tmpWidth += glyphWidths[curChar] + 1;
        }
      }
    }
  }


  /**
   * Draws one line: from lineOffsets[stringIndex][lineIndex] up to the next line's offset, or to
   * the end of the string for the last line. Unlike drawText, it does not stop at ';' and does not
   * shift codes of 60 and up.
   */
  public static final void drawTextLine(Graphics g, int startX, int startY, int stringIndex, int lineIndex)
  {
    int lineY = startY;
    int tmpWidth = startX;
    int startChar = lineOffsets[stringIndex][lineIndex];
    int endChar = glyphData[stringIndex].length;
    if(lineIndex + 1 < lineOffsets[stringIndex].length) {
      endChar = lineOffsets[stringIndex][lineIndex + 1];
    }

    for(int i = startChar; i < endChar; i++) {
      byte curChar = glyphData[stringIndex][i];

      if(curChar == ':')
      {
        lineY += 11;
        tmpWidth = startX;
      }
      else
      {
        if(curChar == 55) {
          tmpWidth += glyphWidths[curChar] + 1;
        }
        else if(curChar == 59)
        {
          // end marker: nothing to draw
        }
        else
        {
          int curColumn = curChar & 7;
          int curRow = (curChar & 0xf8) >> 3;
          g.setClip(tmpWidth, lineY, 8, 10);
          g.drawImage(fontImage, tmpWidth - (curColumn * 8), lineY - (curRow * 10), Graphics.LEFT | Graphics.TOP);
          tmpWidth += glyphWidths[curChar] + 1;
        }

      }
    }

  }


  /**
   * Sums width + 1 over every byte, including ':' and ';', and skips codes past the table. The
   * result is therefore the width of a one-line string. For example, four bytes of code 48 measure
   * 4 × (4 + 1) = 20.
   */
  public static final int measureText(int stringIndex)
  {
    int totalWidth = 0;

    for(int i = 0; i < glyphData[stringIndex].length; i++) {
      byte curChar = glyphData[stringIndex][i];

      if(glyphWidths.length > curChar) {
        totalWidth += glyphWidths[curChar] + 1;
      }
    }

    return totalWidth;
  }


  /**
   * Same walk as drawText but on smallFontImage: cells have a 10-pixel pitch in both directions
   * and the clip is 10x9. There is no special case for code 55 or codes of 60 and up.
   */
  public static final void drawSmallText(Graphics g, int startX, int startY, int stringIndex)
  {
    int lineY = startY;
    int tmpWidth = startX;

    for(int i = 0; i < glyphData[stringIndex].length; i++) {
      byte curChar = glyphData[stringIndex][i];

      if(curChar == ':')
      {
        lineY += 11;
        tmpWidth = startX;
      }
      else
      {
        if(curChar == ';') {
          return;
        }
        int curColumn = curChar & 7;
        int curLine = (curChar & 0xf8) >> 3;
        g.setClip(tmpWidth, lineY, 10, 9);
        g.drawImage(smallFontImage, tmpWidth - (curColumn * 10), lineY - (curLine * 10), Graphics.LEFT | Graphics.TOP);
        tmpWidth += smallGlyphWidths[curChar] + 1;
      }
    }
  }


  /**
   * Counts every byte, including markers, with no bounds check on the code.
   */
  public static final int measureSmallText(int stringIndex)
  {
    int totalWidth = 0;

    for(int i = 0; i < glyphData[stringIndex].length; i++) {
      byte curChar = glyphData[stringIndex][i];

      totalWidth += smallGlyphWidths[curChar] + 1;
    }

    return totalWidth;
  }


  /**
   * Draws number with the digit glyphs at codes 32 to 41, up to four digits with leading zeros
   * suppressed, so the handled range is 0 to 9999. For example, 205 gives digits 0, 2, 0, 5: the
   * first zero is skipped, and after the 2 flag is set, so "205" is drawn. Zero or negative input
   * draws a single "0".
   */
  public static final void drawNumber(Graphics g, int x, int y, int number)
  {
    boolean flag = false;
    int l = 4;
    int remaining = number;
    if(remaining <= 0) {
      remaining = 0;
      flag = true;
      l = 1;
    }
    int drawX = x;
    int divisor = 1000;

    for(int i = 0; i < l; i++) {
      int curDigit = remaining / divisor;
      remaining %= divisor;
      divisor /= 10;
      // flag becomes true once a digit has been drawn, or from the start for zero, so any later
      // zero digits are drawn.
      if(curDigit != 0 || (flag != false && curDigit == 0)) {
        int drawChar = 32 + curDigit;
        int charColumn = drawChar & 7;
        int charRow = (drawChar & 0xf8) >> 3;
        g.setClip(drawX, y, 8, 10);
        g.drawImage(fontImage, drawX - (charColumn * 8), y - (charRow * 10), Graphics.LEFT | Graphics.TOP);
        drawX += glyphWidths[drawChar] + 1;
        flag = true;
      }
    }

  }


  /**
   * Returns null on any failure, such as a missing resource or a decode error, so callers must
   * handle null.
   */
  public static final Image loadImage(String filename)
  {
    try
    {
      return Image.createImage(filename);
    }
    catch(Exception exception) {
      return null;
    }
  }


  /**
   * True only when store "dmb" exists and holds exactly one record. Opening with create set to
   * false throws when the store is missing, which yields false.
   */
  public static final boolean hasSave()
  {
    boolean flag = true;
    try
    {
      RecordStore recordstore = RecordStore.openRecordStore("dmb", false);
      try {
        if(1 != recordstore.getNumRecords()) {
          flag = false;
        }
      }
      catch(Exception exception) {
        flag = false;
      }
      recordstore.closeRecordStore();
    }
    catch(Exception exception) {
      flag = false;
    }
    return flag;
  }


  /**
   * Restores the fields saveGame wrote, in the same order, from record 1. Returns false if the
   * store is missing or empty, or if a fixed field fails to read; fields read before the failure
   * stay overwritten. Failures in the inventory or trigger sections are swallowed and still return
   * true.
   */
  public static final boolean loadGame()
  {
    boolean flag = true;
    try
    {
      RecordStore recordstore = RecordStore.openRecordStore("dmb", false);
      if(0 == recordstore.getNumRecords()) {
        flag = false;
      }
      else {
        try {
          byte record[] = recordstore.getRecord(1);
          ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
          DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
          GameCanvas.instance.stageId = datainputstream.readInt();
          GameCanvas.instance.mapId = datainputstream.readInt();
          GameCanvas.instance.walkDirection = datainputstream.readInt();
          GameCanvas.instance.playerX = datainputstream.readInt();
          GameCanvas.instance.cameraX = datainputstream.readInt();
          GameCanvas.instance.firstVisit = datainputstream.readBoolean();
          GameCanvas.instance.doorOffset = datainputstream.readInt();

          try { int i = datainputstream.readInt();
            // Items are boxed as Integer because saveGame casts each element back to Integer.
            GameCanvas.instance.inventory = new Vector();
            for(int j = 0; j < i; j++) {
              int k = datainputstream.readInt();
              GameCanvas.instance.inventory.addElement(new Integer(k));
            }
          }
          catch(Exception exception) {
          }
          try
          {
            int l = datainputstream.readInt();
            // Each trigger row holds 9 shorts, matching the writer.
            GameCanvas.instance.triggers = new short[l][9];
            for(int i1 = 0; i1 < l; i1++) {
              for(int k1 = 0; k1 < 9; k1++) {
                // Masking keeps only the low 8 bits, so a value saved as 0x01FF comes back as 255.
                GameCanvas.instance.triggers[i1][k1] = (short)(0xff & datainputstream.readShort());
              }
            }
          }
          catch(Exception exception1) {
          }
          datainputstream.close();
        }
        catch(Exception exception2) {
          flag = false;
        }
      }
      recordstore.closeRecordStore();
    }
    catch(Exception exception3)
    {
      return false;
    }
    return flag;
  }


  /**
   * Writes the same field sequence that loadGame reads, creating store "dmb" if needed. The first
   * save adds record 1, and later saves overwrite it. If serialization throws, data stays null,
   * and data.length then throws into the outer catch, so nothing is written. All errors are
   * silent.
   */
  public static final void saveGame()
  {
    try
    {
      RecordStore recordstore = null;
      byte data[] = null;
      try {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        dataoutputstream.writeInt(GameCanvas.instance.stageId);
        dataoutputstream.writeInt(GameCanvas.instance.mapId);
        dataoutputstream.writeInt(GameCanvas.instance.walkDirection);
        dataoutputstream.writeInt(GameCanvas.instance.playerX);
        dataoutputstream.writeInt(GameCanvas.instance.cameraX);
        dataoutputstream.writeBoolean(GameCanvas.instance.firstVisit);
        dataoutputstream.writeInt(GameCanvas.instance.doorOffset);
        int i = GameCanvas.instance.inventory.size();
        dataoutputstream.writeInt(i);
        for(int j = 0; j < i; j++) {
          dataoutputstream.writeInt(((Integer)GameCanvas.instance.inventory.elementAt(j)).intValue());
        }

        int k = GameCanvas.instance.triggers.length;
        dataoutputstream.writeInt(k);
        for(int l = 0; l < k; l++) {
          for(int k1 = 0; k1 < 9; k1++) {
            // Assumes every trigger row has at least 9 entries.
            dataoutputstream.writeShort(GameCanvas.instance.triggers[l][k1]);
          }

        }

        data = bytearrayoutputstream.toByteArray();
        dataoutputstream.close();
      }
      catch(Exception exception) {
      }
      recordstore = RecordStore.openRecordStore("dmb", true);
      try {
        if(recordstore.getNumRecords() == 0)
        {
          recordstore.addRecord(data, 0, data.length);
        } else
        {
          recordstore.setRecord(1, data, 0, data.length);
        }
      }
      finally {
        // The store is closed even when the write throws.
        recordstore.closeRecordStore();
      }
    }
    catch(Exception exception1)
    {
    }
  }


  /**
   * Returns a value from 0 to bound-1. Java's % keeps the sign of a negative nextInt(), so adding
   * bound shifts it into range: -7 % 10 = -7 becomes 3. A bound of 0 throws ArithmeticException.
   */
  public static final int randomInt(int bound)
  {
    int r = random.nextInt() % bound;
    if(r < 0) {
      r += bound;
    }
    return r;
  }
}
