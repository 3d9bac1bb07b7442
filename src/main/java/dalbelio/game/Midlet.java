/*
 * Acts as the MIDlet entry point. On the first startApp it creates GameCanvas, shows it and starts
 * its thread. A static instance lets exitApp reach it. readConfig loads the soft-key and
 * frame-delay settings from /cfg, and the getters parse them on demand with fallbacks.
 */
package dalbelio.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
  public static Midlet instance;

  private String leftSoftkey = null;
  private String rightSoftkey = null;
  /**
   * Starts empty, so getFrameDelay returns 5 until readConfig sets a value.
   */
  private String frameDelay = "";


  public Midlet()
  {
    instance = this;
  }


  public final String readConfig()
  {
    String str = "";
    try
    {
      InputStream inputstream;
      if((inputstream = getClass().getResourceAsStream("/cfg")) != null)
      {
        DataInputStream datainputstream = new DataInputStream(inputstream);
        int ch;
        int nLine = 0;
        while((ch = datainputstream.read()) != -1)
        {
          if(ch == 10)
          {
            str = str.substring(0, str.length() - 1);
            switch(nLine)
            {
              case 0:
                leftSoftkey = new String(str);
                break;
              case 1:
                rightSoftkey = new String(str);
                break;
              case 2:
                frameDelay = new String(str);
                break;
            }
            str = "";
            nLine++;
            continue;
          }
          if(ch >= 0xc0 && ch <= 0xff)
          {
            // Bytes 0xC0 to 0xFF are shifted up by 0x350, so 0xC0 becomes U+0410. Other bytes keep
            // their own value.
            str += (char)(ch + 0x350);
            continue;
          }
          str += (char)ch;
        }
        datainputstream.close();
      }
    }
    catch(Exception exception){}
    return str;
  }


  public final void startApp()
  {
    try
    {
      // Only the first start creates the canvas. A resume after pauseApp keeps the existing one.
      if(GameCanvas.instance == null)
      {
        new GameCanvas();
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        GameCanvas.instance.startThread();
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }


  public final void pauseApp() {}


  public final void destroyApp(boolean flag)
  {
    notifyDestroyed();
  }


  /**
   * destroyApp already calls notifyDestroyed. Any exception is ignored.
   */
  public static final void exitApp()
  {
    try
    {
      instance.destroyApp(true);
      instance.notifyDestroyed();
    }
    catch(Exception e) {
    }
  }


  /**
   * Falls back to "SOFT1", with a log line, when no value was read.
   */
  public final String getLeftSoftkey()
  {
    if(this.leftSoftkey == null)
    {
      System.out.println("NO L_Softkey PARAM IN JAD FILE");
      this.leftSoftkey = "SOFT1";
    }
    return this.leftSoftkey;
  }


  public final int getLeftSoftkeyCode()
  {
    try
    {
      // A null or non-numeric value throws NumberFormatException, which yields 9999.
      return Integer.parseInt(this.leftSoftkey);
    }
    catch(NumberFormatException e) {
      return 9999;
    }
  }


  public final String getRightSoftkey()
  {
    if(this.rightSoftkey == null)
    {
      System.out.println("NO R_Softkey PARAM IN JAD FILE");
      this.rightSoftkey = "SOFT2";
    }
    return this.rightSoftkey;
  }


  public final int getRightSoftkeyCode()
  {
    try
    {
      return Integer.parseInt(this.rightSoftkey);
    }
    catch(NumberFormatException e) {
      return 9999;
    }
  }


  /**
   * Returns 5 when the value is empty or not a number.
   */
  public final int getFrameDelay()
  {
    try
    {
      return Integer.parseInt(this.frameDelay);
    }
    catch(NumberFormatException e) {
      return 5;
    }
  }
}
