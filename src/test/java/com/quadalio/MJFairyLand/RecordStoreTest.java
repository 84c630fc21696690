/*
 * Runs RecordStore on a plain Robolectric activity. Calling RecordStore.init again with the same
 * size and name stands for a restart: the data is read back from what the earlier calls wrote.
 * Each test snapshots the settings statics first and restores them afterwards, so values it sets
 * don't leak into other tests.
 */
package com.quadalio.MJFairyLand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.recordstore.RecordStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ui.Level;

/** The saved record and the settings kept in it. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

  private static final String NAME = "TWN16MJ4_AS_ANDROID_G1";
  private Object[] saved;

  /** The saved fields in syncSettings' order, then Settings.enabled. */
  private static Object[] settings() {
    // Values are boxed, so assertArrayEquals compares them with equals. state and language are
    // Bytes, so expected arrays need (byte) casts: Byte 2 does not equal Integer 2.
    return new Object[] {MainScreen.musicOn, MainScreen.volume, Settings.state, MainScreen.sfxOn,
        Settings.totalWins, Settings.selfDrawWins, Settings.dealIns, Settings.maxDealerStreak, Settings.maxPoints,
        MainScreen.coins, Settings.language, Settings.dirty, Settings.enabled};
  }

  /**
   * Casts each entry in settings()'s order; a wrong type throws ClassCastException.
   */
  private static void set(Object... v) {
    MainScreen.musicOn = (Boolean) v[0];
    MainScreen.volume = (Integer) v[1];
    Settings.state = (Byte) v[2];
    MainScreen.sfxOn = (Boolean) v[3];
    Settings.totalWins = (Integer) v[4];
    Settings.selfDrawWins = (Integer) v[5];
    Settings.dealIns = (Integer) v[6];
    Settings.maxDealerStreak = (Integer) v[7];
    Settings.maxPoints = (Integer) v[8];
    MainScreen.coins = (Integer) v[9];
    Settings.language = (Byte) v[10];
    Settings.dirty = (Boolean) v[11];
    Settings.enabled = (Boolean) v[12];
  }

  @Before
  public void start() throws Exception {
    // The snapshot is taken before anything here can change the statics.
    saved = settings();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Level.init(activity);
    RecordStore.init(300, NAME, null);
  }

  @After
  public void restore() {
    set(saved);
  }

  @Test
  public void writtenBytesSurviveARestart() throws Exception {
    // Each writer starts at the offset given, so the int at 0 and the string at 100 don't overlap.
    DataOutputStream out = RecordStore.openDataWriter(0);
    out.writeInt(123456789);
    out.close();
    out = RecordStore.openDataWriter(100);
    out.writeUTF("east wind");
    out.close();

    // A fresh init followed by reads shows that the bytes outlive the first session.
    RecordStore.init(300, NAME, null);
    DataInputStream in = RecordStore.openDataReader(0);
    assertEquals(123456789, in.readInt());
    in = RecordStore.openDataReader(100);
    assertEquals("east wind", in.readUTF());
  }

  @Test
  public void settingsComeBackInTheirFieldsAfterARestart() throws Exception {
    Object[] values = {false, 7, (byte) 2, true, 11, 13, 17, 19, 23, 29, (byte) 31, true, true};
    set(values);
    // The first flag true writes the fields, and the later call with false reads them back.
    MainScreen.syncSettings(true, false);
    RecordStore.init(300, NAME, null);
    set(true, 1, (byte) 0, false, 0, 0, 0, 0, 0, 0, (byte) 0, false, false);
    MainScreen.syncSettings(false, false);
    // Settings.enabled is compared too; these values expect it to be true after the read.
    assertArrayEquals(values, settings());
  }

  @Test
  public void anEmptyRecordLeavesTheSettingsAlone() {
    Object[] values = {false, 7, (byte) 2, true, 11, 13, 17, 19, 23, 29, (byte) 31, true, false};
    set(values);
    // Nothing has written to this test's record, and the call made with its second flag set
    // changes no field, enabled included.
    MainScreen.syncSettings(false, true);
    assertArrayEquals(values, settings());
  }
}
