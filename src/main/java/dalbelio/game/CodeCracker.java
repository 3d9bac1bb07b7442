/*
 * Runs a four-digit code-lock minigame. The constructor picks four distinct random digits,
 * keyPressed collects and scores guesses, and paint draws the keypad, the guess rows and the hint.
 * State reaches the screen through Assets strings, which are overwritten in place and must have at
 * least four bytes: 262 holds the current guess, 260 the per-guess score and 261 the hint of
 * digits found in place. A full match, or a fifth wrong guess, sets solved and sets
 * GameCanvas.instance.nextState to 5.
 */
package dalbelio.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CodeCracker
{
  /**
   * The background and panel frames are drawn only on the first paint. Later paints redraw only
   * the keypad, the current row and the hint, which leaves earlier rows on screen.
   */
  private boolean firstPaint = true;
  /**
   * Layout is computed on the first paint and reused afterwards. These fields are static, so they
   * are shared by all instances.
   */
  private static int panelWidth;
  private static int panelHeight;
  private static int rightPanelX;
  private static int panelY;
  private static int buttonGridX;
  private static int buttonGridY;
  private static int guessX;
  private static int guessY;
  private Image upButton;
  private Image downButton;
  private int[] secret = new int[4];
  private int[] guess = new int[4];
  /**
   * Count of submitted guesses. It also sets the row's y offset, at 12 pixels per row.
   */
  private int row = 0;
  private int digitCount = 0;
  private int currentDigit = -1;
  /**
   * Key code of the last press, which paint shows as a pressed button.
   */
  private int lastKey = -1;
  /**
   * True only during the forced repaint after a guess, so that paint draws the score for that row.
   */
  private boolean checking = false;
  public short successId1 = 255;
  public short successId2 = 255;
  public short failureId = 255;
  public boolean solved = false;
  private final int panelBottom;


  public CodeCracker()
  {
    // For example, a screen height of 208 gives 208 - 14 - 16 - 50 = 128.
    panelBottom = GameCanvas.screenHeight - 14 - 16 - Assets.textBoxHeight;
    upButton = Assets.loadImage("/crackerButtonUp.png");
    downButton = Assets.loadImage("/crackerButtonDown.png");
    firstPaint = true;
    secret[0] = Assets.randomInt(10);
    // Each later digit is redrawn until it differs from the earlier ones, so the secret has no
    // repeats, matching keyPressed's refusal of repeated digits.
    do
      secret[1] = Assets.randomInt(10);
    while(secret[1] == secret[0]);
    do
      secret[2] = Assets.randomInt(10);
    while(secret[2] == secret[0] || secret[2] == secret[1]);
    do
      secret[3] = Assets.randomInt(10);
    while(secret[3] == secret[0] || secret[3] == secret[1] || secret[3] == secret[2]);
    for(int i = 0; i < 4; i++)
    {
      // Both score and hint start as code 48 in every position.
      Assets.glyphData[260][i] = 48;
      Assets.glyphData[261][i] = 48;
    }
  }


  public final void paint(Graphics g)
  {
    if(firstPaint)
    {
      firstPaint = false;
      GameCanvas.instance.drawOverlay(g);
      g.setColor(0x637177);
      g.fillRect(0, 16, GameCanvas.screenWidth, panelBottom);
      panelY = 47;
      // For example, a width of 176 gives panelWidth (176-37)/2 = 69 and rightPanelX 16 + 149/2 +
      // 1 = 91.
      panelWidth = (GameCanvas.screenWidth - 32 - 5) / 2;
      panelHeight = (panelBottom - 20 - 22 + 16 - 22 + 16) - 5;
      rightPanelX = 16 + (GameCanvas.screenWidth - 32 + 5) / 2 + 1;

      drawFrame(g, 16,    panelY, panelWidth, panelHeight, true);  // Left panel
      g.setColor(0x23282A);
      g.fillRect(rightPanelX, panelY, panelWidth, panelHeight);
      drawFrame(g, rightPanelX, panelY, panelWidth, panelHeight, false); // Right panel
    }

    // Buttons are laid out at a pitch of image height plus 1, as a 3x4 grid centered in the left
    // panel.
    int buttonSize = upButton.getHeight() + 1;

    buttonGridX = (panelWidth - buttonSize * 3) / 2 + 2;
    buttonGridY = (panelHeight - buttonSize * 4) / 2 + 2;
    int x0 = 16 + buttonGridX;
    int y0 = panelY + buttonGridY;
    for(int col = 0; col < 3; col++)
    {
      for(int row = 0; row < 4; row++)
      {
        g.setClip(x0 + col * buttonSize, y0 + row * buttonSize, buttonSize, buttonSize);
        // Index row*3+col matches digit key minus one, so '1' is top-left and '9' is at row 2,
        // column 2. The bottom row is '*', '0', '#'.
        if(  row * 3 + col == lastKey - '0' - 1
          || row == 3 && col == 1 && lastKey == '0'
          || row == 3 && col == 2 && lastKey == '#'
          || row == 3 && col == 0 && lastKey == '*')
        {
          // pressed button
          g.drawImage(downButton, x0 + col * buttonSize, y0 + row * buttonSize, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          // normal button
          g.drawImage(upButton, x0 + col * buttonSize, y0 + row * buttonSize, Graphics.LEFT | Graphics.TOP);
        }
        if(row < 3)
        {
          // Digit labels are strings 249 to 257. Each is centered by the width of glyph code 32 +
          // digit, which is 33 + row*3 + col.
          Assets.drawText(g, (x0 + col * buttonSize) +
                             ((buttonSize - Assets.glyphWidths[33 + row * 3 + col]) / 2), (y0 + row * buttonSize) + ((buttonSize - 10) / 2) - 1, 249 + row * 3 + col);
        }
      }
    }

    Assets.drawText(g, (x0 + 0 * buttonSize) +
                       ((buttonSize - Assets.glyphWidths[17]) / 2), (y0 + 3 * buttonSize) + ((buttonSize - 10) / 2) - 1, 258);
    Assets.drawText(g, (x0 + 1 * buttonSize) +
                       ((buttonSize - Assets.glyphWidths[32]) / 2), (y0 + 3 * buttonSize) + ((buttonSize - 10) / 2) - 1, 248);
    Assets.drawText(g, (x0 + 2 * buttonSize) +
                       ((buttonSize - Assets.glyphWidths[54]) / 2), (y0 + 3 * buttonSize) + ((buttonSize - 10) / 2) - 1, 259);
    // Resets the clip, because drawText leaves it on the last glyph cell.
    g.setClip(0, 0, GameCanvas.screenWidth, panelBottom);
    guessX = rightPanelX + 2 + 2;
    guessY = panelY + 2 + 2;
    for(int i = 0; i < 4; i++)
    {
      if(i < digitCount)
      {
        // Entered digits become glyph codes 32 + digit. Unfilled slots get code 55, which drawText
        // advances past without drawing.
        Assets.glyphData[262][i] = (byte)(guess[i] + 32);
      }
      else
      {
        Assets.glyphData[262][i] = 55;
      }
    }
    g.setClip(0, 0, GameCanvas.screenWidth, panelBottom);
    g.setColor(0x23282A);
    // Clears only the current row before redrawing it.
    g.fillRect(guessX, guessY + row * 12, panelWidth / 2, 10);
    Assets.drawText(g, guessX, guessY + row * 12, 262);
    // The score string is right-aligned in the right panel, using measureText for its width.
    if(digitCount == 4 && checking)
    {
      Assets.drawText(g,
                      (rightPanelX + panelWidth) - Assets.measureText(260) - 2,
                      guessY + row * 12, 260);
    }

    g.setClip(0, 0, GameCanvas.screenWidth, panelBottom);
    g.setColor(0x23282A);
    g.fillRect(16, 22, GameCanvas.screenWidth - 32, 20);
    drawFrame(g, 16, 22, GameCanvas.screenWidth - 32, 20, false); // Hint

    Assets.drawText(g, 20, 27, 261);
    g.setClip(0, 0, GameCanvas.screenWidth, panelBottom);
  }

  /**
   * With flag true the top edge is light and the bottom dark, giving a raised look. With flag
   * false the two are swapped for a sunken look. The sides always use the middle tone.
   */
  private final void drawBevel(Graphics g, int x, int y, int width, int height, boolean flag)
  {
    g.setColor(0x92A6AF);
    g.drawLine(x, y + 1, x, y + height);
    g.drawLine(x + width, y + 1, x + width, y + height);
    if(flag)
    {
      g.setColor(0xB5CED9);
    }
    else
    {
      g.setColor(0x3E464A);
    }
    g.drawLine(x, y, x + width, y);
    if(flag)
    {
      g.setColor(0x3E464A);
    }
    else
    {
      g.setColor(0xB5CED9);
    }
    g.drawLine(x + 1, y + height, x + width - 1, y + height);
  }


  /**
   * Draws two nested bevels. Raised frames also get a dark shadow line along the right and bottom,
   * one pixel outside.
   */
  public final void drawFrame(Graphics g, int x, int y, int width, int height, boolean flag)
  {
    drawBevel(g, x, y, width, height, flag);
    drawBevel(g, x + 1, y + 1, width - 2, height - 2, flag);
    if(flag)
    {
      g.setColor(0x23282A);
      g.drawLine(x + 1, y + height + 1, x + width + 1, y + height + 1);
      g.drawLine(x + width + 1, y + 1, x + width + 1, y + height + 1);
    }
  }


  public final void keyPressed(int keyCode, int keyAction)
  {
    lastKey = keyCode;

    // A digit is appended only while fewer than four are entered. A digit already in the guess is
    // ignored.
    if(keyCode >= '0' && keyCode <= '9' && digitCount < 4)
    {
      currentDigit = keyCode - '0';
      for(int i = 0; i < digitCount; i++)
      {
        if(guess[i] == currentDigit) {
          return;
        }
      }
      guess[digitCount] = currentDigit;
      digitCount++;
      currentDigit = -1;
    }
    else
    {
      // '*' or action 5 removes the last digit. Any other non-digit key submits only when it is
      // '#' or action 6 and exactly four digits are entered, and otherwise is ignored.
      if(keyCode != '*' && keyAction != 5)
      {
        if((keyCode != '#' && keyAction != 6) || digitCount != 4)
        {
          return;
        }

        // Scoring: an exact position gets code 32 + digit in both 260 and 261, so the hint keeps
        // found digits across guesses. A digit present elsewhere gets 49, and a missing one stays
        // 48. For example, secret 1234 and guess 1325 score 33, 49, 49, 48.
        for(int i = 0; i < 4; i++)
        {
          Assets.glyphData[260][i] = 48;
        }

        for(int i = 0; i < 4; i++){
          if(guess[i] == secret[i])
          {
            Assets.glyphData[260][i] = (byte)(32 + secret[i]);
            Assets.glyphData[261][i] = (byte)(32 + secret[i]);
          }
          else
          {
            for(int j = 0; j < 4; j++)
            {
              if(guess[i] == secret[j])
              {
                Assets.glyphData[260][i] = 49;
              }
            }

          }
        }

        // serviceRepaints forces the paint to finish while checking is still true and row still
        // points at this guess. Otherwise a later paint would miss the score.
        checking = true;
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        currentDigit = -1;
        checking = false;
        row++;
        digitCount = 0;
        int allMatch = 1;
        for(int i = 0; i < 4; i++)
        {
          allMatch &= guess[i] == secret[i] ? 1 : 0;
        }

        if(allMatch != 0)
        {
          this.solved = true;
          GameCanvas.instance.nextState = 5;
        }
        else if(row >= 5)
        {
          this.solved = false;
          GameCanvas.instance.nextState = 5;
        }
      } else if(digitCount > 0) {
        digitCount--;
      }
    }
  }


  /**
   * Clears only the pressed-key highlight and any pending digit. The guesses, row count and secret
   * are kept.
   */
  public final void reset(int stageId)
  {
    currentDigit = -1;
    lastKey = -1;
  }
}
