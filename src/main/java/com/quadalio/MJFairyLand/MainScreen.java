/*
 * Startup Level that shows a loading animation while it opens the record store, reads saved
 * settings and loads the main-menu sprites into MahjongScreen.sprites, then hands over to
 * MainMenuScreen. Its static helpers are shared with other screens. loadMenuAssets picks the
 * language text table and fills sprite slots through loadSprite. syncSettings reads or writes the
 * settings record in one fixed field order. sendPayment performs an HTTP request whose outcome
 * lands in Settings.dirty and requestDone.
 */
package com.quadalio.MJFairyLand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

import ui.Animation;
import ui.Graphics;
import ui.Level;
import ui.ProgressScreen;
import ui.Display;
import ui.Sprite;
import app.recordstore.RecordStore;

public final class MainScreen extends Level
{
  
  public static int coins;
  public static Animation loadingAnim;  
  public static String levelNames[];
  /**
   * When set, loadMenuAssets(1, ...) first clears the text sprites so they are loaded again;
   * clearMenuSprites resets it.
   */
  public static boolean musicPending;
  static int    cursorX, cursorY;
  static int    centerX, centerY;
  static int    lineHeight = font.getHeight() + 2;
  
  
  public static String sfxNames[];    
  public static boolean loaded = false;
  /**
   * False while sendPayment is running and true once it has finished, whatever the result.
   */
  public static boolean requestDone = false;
  
  public static final int getStartState()
  {
    return 0;
  }
  
  
  public static final String bgmFiles[] = 
  {
    "bgm_title.mp3",    
    "bgm_character.mp3",
    "bgm_game.mp3",
    "bgm_win.mp3",
    "bgm_lose.mp3",
    "sfx_discardtile.wav" 
  };    
  
  public static final String actFiles[][] = 
  {
    {"act_chow1.mp3",     "act_pong1.mp3",    "act_kang1.mp3",   "act_ready1.mp3",  "act_win1.mp3",    "act_sd1.mp3"},    
    {"act_chow2.mp3",     "act_pong2.mp3",    "act_kang2.mp3",   "act_ready2.mp3",  "act_win2.mp3",    "act_sd2.mp3"},    
    {"act_chow3.mp3",     "act_pong3.mp3",    "act_kang3.mp3",   "act_ready3.mp3",  "act_win3.mp3",    "act_sd3.mp3"},    
    {"act_chow4.mp3",     "act_pong4.mp3",    "act_kang4.mp3",   "act_ready4.mp3",  "act_win4.mp3",    "act_sd4.mp3"},    
    {"act_chow5.mp3",     "act_pong5.mp3",    "act_kang5.mp3",   "act_ready5.mp3",  "act_win5.mp3",    "act_sd5.mp3"}
  };
    
  public static boolean soundMuted = false;
  public static boolean musicOn    = true;
  public static boolean sfxOn      = true;
  public static int     volume     = 5;
  
  public static int difficulty = 6;    
  
  public static final short tileTypes[][] = 
  {
    {6, 7, 8, 6, 7, 8, 6, 7, 8,6,  },
    {8, 6, 7, 8, 6, 7, 8, 6, 7, 8, },
    {7, 8, 6, 7, 8, 6, 7, 8, 6, 7, }
  };
  
  public static final int stakeTable[][] = 
  { {5000, 5000, 500, 1000, 100 },
    {5000, 2000, 500, 1000, 200 },
    {5000, 3000, 500, 1000, 300 },
    {5000, 4000, 500, 1000, 400 },
    {5000, 5000, 500, 1000, 500 },
    {5000, 6000, 500, 1000, 600 } } ;
      
  /**
   * Sprite ids loaded for the main menu. Ids below AssetTable.imageNames.length name image files;
   * larger ids index the language text table by their offset. The largest id, 93, fits the 94-slot
   * array made in nextLevel.
   */
  static final int mainMenuItems[] = 
  {
    9,
    10,
    0,
    1,
    2,
    3,
    4,
    5,
    6,
    7,
    8,
    57,
    58,
    51,
    79,
    52,
    59,
    60,
    80,
    81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93,
    53,  54,  55,  56, 37
  };

  /**
   * Sprite ids for the settings menu, resolved the same way as mainMenuItems; clearMenuSprites
   * also empties the slot of entry 2.
   */
  static final int settingsMenuItems[] = 
  {
    11,
    12,
    13,
    14,
    15,
    16, 17, 18, 61, 62, 63, 64, 65, 66, 67, 68, 69,
  };
  
  /**
   * Sprite ids for the help menu, resolved like mainMenuItems; clearMenuSprites also empties the
   * slot of entry 2.
   */
  static final int helpMenuItems[] = 
  {
    19,
    35,
    36,
    37,
    38,
    39,
    40,
    41,42,43,44,45,46,47,48,49,50,
    52, 70, 71, 72, 73, 74, 75, 
    76, 77, 78,
    53,  54,  55,  
  };
  
  public static final short effectPositions[][] = 
  { 
    {141, 208},
    {277, 148},
    {141,  95},
    {  0, 148},
  };

  static
  {
    int extraItems[] = {30, 37, 38, 39, 40};

    int[][] pathStates = 
    {
        {0, 0,0,0,1,1,1},
        {1, 0,0,0,1,1,0},
        {2, 0,0,0,1,0,1},
        {3, 0,0,0,1,0,0},
        {4, 0,0,0,0,1,1},
        {5, 0,0,0,0,1,0},
        {6, 0,0,0,0,0,1},
        {7, 0,0,0,0,0,0},
        {8, 1,1,1,1,1,1},
    };

    short spans[][] = 
    {
       {0, 20},
       {5, 15},
       {10, 10},
       {15, 5},
       {20, 0},
       {20, 0},
       {20, 0},
       {20, 0},
       {20, 0},
       {20, 0},
    };
  }
    
  private ProgressScreen loadingBar;
  private Animation      loadingAnimA;
  private Animation      loadingAnimB;
  private int            danceStep = 0;
  private int            frameCounter = 0;
  /**
   * Column and row pairs in the 96-pixel dance sheet, stepped through in order by paint.
   */
  private int            danceFrames[][] = 
  { { 0, 0 }, 
    { 0, 1 },
    { 1, 0 }, 
    { 1, 1 },
    { 2, 0 }, 
    { 2, 1 },
    { 3, 0 }, 
    { 3, 1 }, };  
  
 
  
  public static final void collectGarbage(int state)
  {
    if(state == -1)
    {
      System.gc();
    }
    else
    {
      System.gc();
    }
  }
 
  /**
   * Picks the text table for Settings.language (0, 1 or 2), then loads the sprites listed for the
   * given menu: 1 main, 2 settings, 3 help; other states load nothing. For any other language,
   * levelNames stays a fresh array of nulls the length of enTextNames. Slots that already hold a
   * sprite are kept, because loadSprite fills only empty ones.
   */
  public static final void loadMenuAssets(int state, ProgressScreen progress)
    throws Exception
  {      
    levelNames = new String[ AssetTable.enTextNames.length ];
   
    if(Settings.language == 0)//en
      levelNames = AssetTable.enTextNames;
    else if(Settings.language == 1)//zhtw
      levelNames = AssetTable.tcTextNames;
    else if(Settings.language == 2)//zhcn
      levelNames = AssetTable.scTextNames;
    
    switch(state)
    {    
      case 1:  
      {           
        // Drops the stale language text first so the loop below loads it again.
        if(musicPending)      
          clearMenuSprites();
        
        // An id at or above imageNames.length uses levelNames[id - imageNames.length]; e.g. if
        // imageNames held 50 names, id 57 would take text entry 7.
        for(int i = 0; i < mainMenuItems.length; i++)
        {
          if(mainMenuItems[i] < AssetTable.imageNames.length)
            loadSprite(MahjongScreen.sprites, 
                       mainMenuItems[i], 
                       AssetTable.imageNames[ mainMenuItems[i] ], 
                       AssetTable.spriteFrames[ mainMenuItems[i] ], progress);
          else {
            loadSprite(MahjongScreen.sprites, 
                       mainMenuItems[i], 
                       levelNames[ mainMenuItems[i] - AssetTable.imageNames.length ], 
                       AssetTable.spriteFrames[ mainMenuItems[i] ], progress);
          }
        }
        break;
      }      
      case 2:  
      {
        for(int i = 0; i < settingsMenuItems.length; i++)
        {
          if(settingsMenuItems[i] < AssetTable.imageNames.length)
            loadSprite(MahjongScreen.sprites, 
                       settingsMenuItems[i], 
                       AssetTable.imageNames[ settingsMenuItems[i] ], 
                       AssetTable.spriteFrames[ settingsMenuItems[i] ], progress);
          else {
            loadSprite(MahjongScreen.sprites, 
                       settingsMenuItems[i], 
                       levelNames[ settingsMenuItems[i] - AssetTable.imageNames.length ], 
                       AssetTable.spriteFrames[ settingsMenuItems[i] ], progress);
          }
        }
        break;
      }  
      case 3: 
      {
        for(int i = 0; i < helpMenuItems.length; i++)
        {
          if(helpMenuItems[i] < AssetTable.imageNames.length)
            loadSprite(MahjongScreen.sprites, 
                       helpMenuItems[i], 
                       AssetTable.imageNames[ helpMenuItems[i] ], 
                       AssetTable.spriteFrames[ helpMenuItems[i] ], progress);
          else {
            loadSprite(MahjongScreen.sprites, 
                       helpMenuItems[i], 
                       levelNames[ helpMenuItems[i] - AssetTable.imageNames.length ], 
                       AssetTable.spriteFrames[ helpMenuItems[i] ], progress);
          }
        }
        break;
      }  
    }
    
  }
  
  /**
   * Draws text in shade at the eight one-pixel neighbours of (tx, ty), then in border at (tx, ty)
   * itself, so the second color sits on an outline of the first.
   */
  public static final void drawOutlinedText(Graphics g, String text, int tx,
      int ty, int shade, int border)
  {
    Level.setColor(g, shade);
    // cell runs over a 3×3 grid, and cell % 3 and cell / 3 give offsets -1 to 1: cell 0 is (tx-1,
    // ty-1) and cell 8 is (tx+1, ty+1). Cell 4 is the centre and is skipped.
    for(int cell = 0; cell < 9; cell++)
      if(cell != 4)
        Level.drawText(g,text, (tx - 1) + cell % 3, (ty - 1) + cell / 3);

    for(int dy = -1; dy < 2; dy++)
    {
      for(int dx = -1; dx < 2; dx++)
        if(dy != 0 || dx != 0)
          Level.drawText(g, text, tx + dy, ty + dy);

    }

    Level.setColor(g, border);
    Level.drawText(g, text, tx, ty);
  }  
  
  /**
   * Loads record 0 (save false) or stores it (save true) field by field. The read sequence must
   * match the write sequence in order and type, or every later field is misread. Any exception,
   * including a missing record, leaves the fields not yet read at their current values.
   */
  public static final void syncSettings(boolean save, boolean ignoreMissing)
  {
    DataInputStream input = null;
    DataOutputStream output = null;
    if(save == false)
    {
      try
      {
        input = RecordStore.openDataReader(0);
        // The leading flag is written as true on save; when it reads false, the other fields are
        // left as they are.
        Settings.enabled = input.readBoolean();
        if(Settings.enabled)
        {
          musicOn        = input.readBoolean();
          volume         = input.readInt();
          Settings.state          = input.readByte();        
          sfxOn          = input.readBoolean();  
          Settings.totalWins          = input.readInt();   
          Settings.selfDrawWins          = input.readInt(); 
          Settings.dealIns          = input.readInt();
          Settings.maxDealerStreak          = input.readInt();
          Settings.maxPoints          = input.readInt();       
          coins          = input.readInt();     
          Settings.language      = input.readByte();
          Settings.dirty          = input.readBoolean();
        }
      }
      catch(Exception exception)
      {
      }
      finally
      {
        try
        {
          input.close();
        }
        catch(Exception _ex) { }
      }
    }
    else
    {
      try
      {
        output = RecordStore.openDataWriter(0);
        // Marks the record as holding the fields below, which load checks before reading them.
        output.writeBoolean(true);

        output.writeBoolean(musicOn);
        output.writeInt(volume);
        output.writeByte(Settings.state);       
        output.writeBoolean(sfxOn);      
        
        output.writeInt(Settings.totalWins);
        output.writeInt(Settings.selfDrawWins);
        output.writeInt(Settings.dealIns);
        output.writeInt(Settings.maxDealerStreak);
        
        output.writeInt(Settings.maxPoints);
        output.writeInt(coins);
        
        output.writeByte(Settings.language);
        output.writeBoolean(Settings.dirty);
      }
      catch(Exception exception1)
      {
      }
      finally
      {
        try
        {
          output.close();
        }
        catch(Exception _ex) { }
      }
    }
  }  
  
  /**
   * Fills targets[index] in up to three load attempts and stops at the first success; a slot that
   * is already filled is left as it is. Any Throwable, including running out of memory, triggers a
   * garbage collection before the next try. If all three attempts fail, the slot stays null and no
   * load error leaves this method.
   */
  public static final void loadSprite(Sprite targets[], int index, String name, short frameSpans[][], ProgressScreen progress)
    throws Exception
  {
    for(int i = 0; i < 3 && targets[index] == null; i++)
      try
      {
        targets[index] = Sprite.load(name, frameSpans, progress);
      }
      catch(Throwable t)
      {
        System.gc();
      }

    System.gc();
  }
  
  
  /**
   * Sends one HTTP GET through a fixed proxy and reads the reply byte by byte. A first byte of 45
   * counts as failure; otherwise the body is split at commas. Success sets Settings.dirty and
   * saves settings; failure or any exception clears it. requestDone is false for the whole call
   * and is set true at the end, so callers can poll it.
   */
  public static final void sendPayment()
  {
    requestDone = false;
     
    try{
    DefaultHttpClient httpclient = new DefaultHttpClient();
            
    HttpHost proxy = new HttpHost("172.24.128.36", 8080); 
    httpclient.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, proxy); 
    httpclient.getParams().setParameter(HttpProtocolParams.USER_AGENT, "VIBO-JAVA V02/4AndroiHandset");
    
    String uri = "http://idc2.somuch.com.tw/igb/api/index.php?ver=1.0&do=igb&ac=pay&smbody=YOUR_SMBODY_ID&igb=%E5%A8%81%E5%AF%B6%E4%BB%98%E8%B2%BB%2C"
                 + "90%2CNTD%2CYOUR_APP_KEY%2CYOUR_APP_SECRET%2C7";
    HttpGet httpget = new HttpGet(uri);
    
    Vector aArray = new Vector();

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
    HttpResponse response = httpclient.execute(httpget);             
    HttpEntity entity = response.getEntity();
        
    InputStream content = entity.getContent();
    
    long len = entity.getContentLength();
    
    int res = content.read();
     
    if(res == 45)
    {
        Settings.dirty = false;
        System.out.println("Unknown Exception !");
    }    
    else
    {            
    baos.write(res);
    
    // the response is a comma-separated list; its third field holds the result
    for(int i = 1; i <= len; i++ )
    {      
     res = content.read();
     
     // A comma, or reaching the reported length, closes the current field: with the body a,b,res=1
     // the vector ends as a, b and res=1.
     if(res == ',' || i == len)
     {                           
      aArray.add(new String( baos.toByteArray(), "UTF-8" ));
      
      baos.reset();               
     }
     else
     {
      baos.write(res);
     }
    }        
                      
    // With fewer than three fields, elementAt throws, and the catch below turns that into a
    // failure.
    if( (((String)aArray.elementAt(2)).compareTo("res=1") == 0) )
    {      
      System.out.println("Transaction Succeeded.");
              
      Settings.dirty = true;
      
      // Saving at once keeps the successful result in the record.
      syncSettings(true, true);
    }
    else
    {
      System.out.println("Transaction Failed.");
            
      Settings.dirty = false;
    }
    }
    
    }
    catch(Exception e)
    { 
      Settings.dirty = false;
      System.out.println("connection exception : " + e.toString()); 
    }    
    
    requestDone = true;
  }  
  
  /**
   * Empties every language text slot and the sprites at settingsMenuItems[2] and helpMenuItems[2],
   * so the next loadMenuAssets call loads them anew. loadSprite skips filled slots, so without
   * this the old language would stay.
   */
  private static void clearMenuSprites()
  {
    for(int i = AssetTable.imageNames.length; 
            i < AssetTable.imageNames.length + AssetTable.enTextNames.length; i++)
     MahjongScreen.sprites[i] = null;
    
    MahjongScreen.sprites[settingsMenuItems[2]] = null;  
    MahjongScreen.sprites[helpMenuItems[2]] = null;
    musicPending = false;  
  }
  
  /**
   * Loads the two animation images on first use; a failed load is printed and tried again on the
   * next paint. With both images present it blacks out the area right of x 480, draws the backdrop
   * and one 96×96 cell of the dance sheet at (191, 99); otherwise it falls back to the progress
   * bar.
   */
  protected final void paint(Graphics g)
  {
    try
    {    
     if (loadingAnimA == null)
        loadingAnimA = RecordStore.loadImage("a_loading_ani");  
     if (loadingAnimB == null)
        loadingAnimB = RecordStore.loadImage("a_loading_dance");  
    }catch(Exception e) {
     System.out.println("prelogo Exception" + e);
    }
    
    
    if(loadingAnimA != null && loadingAnimB != null)
    {
      setColor(g, 0);
      g.fillRect(480, 0, Level.screenWidth - 480, Level.screenHeight);
      drawImage(g, loadingAnimA, 0, 0);
     
      g.drawRegion(loadingAnimB, danceFrames[danceStep][0] * 96, danceFrames[danceStep][1] * 96, 96, 96, 0, 191, 99, 0); 
    
      // danceStep advances on every fourth paint and wraps after 7, so the eight cells cycle every
      // 32 paints: paints 1 to 3 keep step 0 and paint 4 moves to step 1.
      frameCounter++;
      danceStep = frameCounter % 4 == 0 ? danceStep + 1 : danceStep;
      danceStep = danceStep > 7 ? 0 : danceStep;
            
    }
    else
    {
      if(loadingBar != null)
        loadingBar.draw(g);
    }    
  }

  /**
   * The record store is initialized before syncSettings reads from it, and settings are read
   * before loadedLanguage and loadMenuAssets use Settings.language. When isValid fails it returns
   * null. Otherwise it loads the main menu, waits a second, drops its loading images and returns
   * the main menu screen.
   */
  protected final Level nextLevel()
    throws Exception
  {
    changeLevel(new LoadingScreen());    
    loadingBar = new ProgressScreen( this, 55 );
    RecordStore.init(300, "TWN16MJ4_AS_ANDROID_G1", loadingBar);
    loadingBar.loadText("lg", "\u904a\u6232\u521d\u59cb\u5316...");
    
    syncSettings(false, true); 

    Settings.loadedLanguage = Settings.language;
    Display.setVolume(100);   
          
     
    if(isValid())
    {
      // 94 slots cover sprite ids 0 to 93, the largest id in mainMenuItems.
      MahjongScreen.sprites = new Sprite[94];  
      loadMenuAssets(1, loadingBar);
      
      loadingAnim = RecordStore.loadImage("a_loading_ani");  
      Display.setMuted(soundMuted);        
      centerX = (screenWidth / 2) - 13;
      centerY = (screenHeight / 2) - 20;      
      loadingBar = null;
      sleep(1000L);
      loadingAnimA = null;
      loadingAnimB = null;
      return new MainMenuScreen(50);  
            
    }
    return null;
  } 

}
