/*
 * Android activity that hosts the game's Level framework and keeps its shared state flag: 0 on
 * creation or after destroy, 1 while resumed, 2 while paused. onCreate makes the window fullscreen
 * and initializes Level only when the flag is 0. onResume installs a fresh MainScreen only in that
 * same case, so a pause followed by a resume keeps the level that was running.
 */
package com.quadalio.MJFairyLand;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import ui.Level;

public class Joymaster extends Activity {
  
  public final void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    System.out.println("ConfigurationChanged");
    
  }
  
  public final void onCreate(Bundle icicle) 
  {
    super.onCreate(icicle);
    System.out.println("Level.getState() = " + Level.getState());
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    Window wn = getWindow();
    wn.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
    
    if(Level.getState() == 0)
      Level.init(this); 
    
    System.out.println("onCreate()");
  }

  public final void onDestroy()
  {
    super.onDestroy();    
    Level.setState(0);
    System.out.println("onDestroy()");
  }

  public final void onPause()
  {
    super.onPause();
    Level.setState(2);  
    System.out.println("onPause()");
  }

  public final void onRestart()
  {
    super.onRestart();
    System.out.println("onRestart()");
  }

  public final void onResume()
  { 
    
    super.onResume();
    // Only a first start, or a start after onDestroy, begins at MainScreen; any exception from
    // changeLevel is swallowed and the flag is still set to 1.
    if(Level.getState() == 0)
    {      
      try{
      Level.changeLevel(new MainScreen());
      }catch(Exception e){};     
    }  
    Level.setState(1);  

    System.out.println("onResume()");
  }

  public final void onStart()
  {
    super.onStart();
    System.out.println("onStart()");
  }
  
  public final void onStop()
  {
    super.onStop();
    System.out.println("onStop()");    
  }
  


}
