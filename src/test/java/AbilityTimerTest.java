/*
 * Exercises the AbilityTimer sketch end to end. Each test writes an Items.csv into a temporary
 * sketch folder, launches the sketch in a real window with start, then sends mouse input through
 * java.awt.Robot and checks the sketch's fields, saved files, window size and drawn text. Anything
 * that must touch sketch state runs on its animation thread through the Hook queue, which on()
 * fills and waits on; sync() combines that with Robot.waitForIdle so assertions see every event
 * already sent. A few tests call the sketch's static OCR and table helpers directly, with no
 * window.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PImage;
import processing.sound.SoundFile;

/**
 * Runs the real sketch in a window (a screen with a compositing window manager is needed, see
 * README) and drives it with java.awt.Robot at the items' positions.
 */
public class AbilityTimerTest {
  /**
   * Each mission's value becomes its box count, so Daily gets 3 boxes and Raid 4, as
   * startReadsMissionsAndServiceZone checks for its own rows.
   */
  static final String NUTAKU =
      "kind,name,value\nservice,Nutaku,\nmission,Daily,3\nmission,Raid,4\n";

  /**
   * Each test gets a fresh folder used as the sketch path, so Items.csv and save.csv never carry
   * over between tests; within one test, restarting in the same folder reads the save back.
   */
  @TempDir
  Path dir;
  AbilityTimer sketch;
  /**
   * Volatile because exitActual sets it on the sketch's thread while the test thread polls it.
   */
  volatile boolean exited;
  final Hook hook = new Hook();
  Robot robot;

  /** Runs the sketch's own code on its animation thread, after draw() and the input events. */
  public static class Hook {
    /**
     * The test thread adds tasks and the animation thread drains them, so the blocking queue is
     * the only handoff between the two threads.
     */
    final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    public void draw() {
      // Runs every task queued so far in this frame; an empty queue just returns.
      for (Runnable r; (r = tasks.poll()) != null; ) {
        r.run();
      }
    }
  }

  /**
   * Passing null leaves the existing Items.csv in place, which is how a test restarts with saved
   * progress.
   */
  void start(String items) throws Exception {
    if (items != null) {
      Files.writeString(dir.resolve("Items.csv"), items);
    }
    // Glbl fields are static and outlive a sketch, so each start resets them; otherwise a test
    // would begin in the mode the previous one left.
    AbilityTimer.Glbl.mode = AbilityTimer.Glbl.ChecklistMode;
    AbilityTimer.Glbl.prevMode = AbilityTimer.Glbl.TimerMode;
    AbilityTimer.Glbl.scouterEnabled = false;
    exited = false;
    robot = new Robot();
    // With exitActual overridden, exiting only sets exited and disposes Glbl.jf, which tests and
    // stop() then poll for.
    sketch = new AbilityTimer() {
      @Override
      public void exitActual() {
        exited = true;
        AbilityTimer.Glbl.jf.dispose();
      }
    };
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "AbilityTimer"}, sketch);
    // Two frames ensure setup has run and the window exists before the hook is registered; waitFor
    // fails after about 10 s.
    waitFor(() -> sketch.frameCount >= 2);
    sketch.registerMethod("draw", hook);
    sync();
  }

  @AfterEach
  void stop() throws Exception {
    // Skips sketches that already exited, such as after the close tap, and tests that never
    // started one.
    if (sketch != null && !exited) {
      sketch.exit();
      // Polls up to 40 × 50 ms = 2 s for exitActual, then disposes the frame regardless so no
      // window outlives the test.
      for (int i = 0; i < 40 && !exited; ++i) {
        Thread.sleep(50);
      }
      AbilityTimer.Glbl.jf.dispose();
    }
  }

  /**
   * FutureTask makes get wait until draw has run r and rethrow its failure wrapped; if no frame
   * runs within 10 s, get throws TimeoutException.
   */
  void on(Runnable r) throws Exception {
    FutureTask<Void> task = new FutureTask<>(r, null);
    hook.tasks.add(task);
    task.get(10, TimeUnit.SECONDS);
  }

  /** Waits until the events sent so far have reached the sketch and a frame has been drawn. */
  void sync() throws Exception {
    // Two round trips follow: the first proves a frame began after the queued events were handled,
    // the second that a whole later frame ran.
    robot.waitForIdle();
    on(() -> { });
    on(() -> { });
  }

  /** The strings that r writes with text(), recorded beside the sketch's own renderer. */
  List<String> texts(Runnable r) throws Exception {
    List<String> texts = new ArrayList<>();
    // Only the three-argument text(String, float, float) is overridden, so text drawn through
    // other overloads is not recorded.
    PGraphicsJava2D rec = new PGraphicsJava2D() {
      @Override
      public void text(String s, float x, float y) {
        texts.add(s);
      }
    };
    on(() -> {
      // beginRecord mirrors the sketch's drawing into rec as well, so render still draws normally
      // and pixels read with get inside r reflect it.
      rec.setParent(sketch);
      rec.setPrimary(false);
      rec.setSize(sketch.width, sketch.height);
      sketch.beginRecord(rec);
      r.run();
      sketch.endRecord();
    });
    return texts;
  }

  Point onScreen(int x, int y) {
    // Robot needs screen coordinates: with the component at (300, 690), the point (230, 147)
    // becomes (530, 837).
    Point p = ((Component) sketch.getSurface().getNative()).getLocationOnScreen();
    return new Point(p.x + x, p.y + y);
  }

  void tap(int x, int y) {
    Point p = onScreen(x, y);
    robot.mouseMove(p.x, p.y);
    // tap does not sync, so it suits clicks after which the sketch may exit and no frame would run
    // the sync tasks.
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
  }

  void click(int x, int y) throws Exception {
    tap(x, y);
    sync();
  }

  void waitFor(BooleanSupplier condition) throws Exception {
    // Waits up to 200 × 50 ms ≈ 10 s; the final assert re-evaluates, so a condition that turns
    // true on the last sleep still passes.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** Drags from (x, y) by (dx, dy) and returns how far the window moved. */
  Point drag(int x, int y, int dx, int dy) throws Exception {
    Point before = AbilityTimer.Glbl.jf.getLocation();
    Point p = onScreen(x, y);
    robot.mouseMove(p.x, p.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    sync();
    // Ten steps with a sync each deliver a series of drag events; with dx 40 the integer offsets
    // are 4, 8, …, 40.
    for (int i = 1; i <= 10; ++i) {
      robot.mouseMove(p.x + dx * i / 10, p.y + dy * i / 10);
      sync();
    }
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    sync();
    // A result of (0, 0) means the drag left the window where it was.
    Point after = AbilityTimer.Glbl.jf.getLocation();
    return new Point(after.x - before.x, after.y - before.y);
  }

  <T> T item(Class<T> kind) {
    // Returns the first checklist item of that class; get throws NoSuchElementException if there
    // is none.
    return kind.cast(sketch.checklistModeItems.stream().filter(kind::isInstance).findFirst().get());
  }

  static int[] values(AbilityTimer s) {
    return s.missions.stream().mapToInt(m -> m.getValue()).toArray();
  }

  /** Mission m's box b, as its centre in the window. */
  void clickBox(int m, int b) throws Exception {
    // Box b of mission m sits at (125 + 25b, 15 + 29m); clickBox(1, 2) taps (175, 44).
    click(125 + 25 * b, 15 + 29 * m);
  }

  @Test
  void startReadsMissionsAndServiceZone() throws Exception {
    // Each case holds a service name, the zone it should select and Monday's expected second table
    // entry.
    String[][] cases = {{"DMM", "Asia/Tokyo", "2000"}, {"Nutaku", "America/Los_Angeles", "1900"}};
    for (String[] c : cases) {
      start("kind,name,value\nmission,Daily,2\nservice," + c[0] + ",\nmission,Raid,4\n");
      assertEquals(List.of("Daily", "Raid"), sketch.missions.stream().map(m -> m.name).toList());
      assertEquals(2, sketch.missions.get(0).boxes.length);
      assertEquals(4, sketch.missions.get(1).boxes.length);
      assertArrayEquals(new int[] {0, 0}, values(sketch));
      AbilityTimer.WallClock clock = item(AbilityTimer.WallClock.class);
      assertEquals(ZoneId.of(c[1]), clock.zid);
      // Monday's second slot differs between the two gem tables.
      assertEquals(Integer.parseInt(c[2]), clock.gemTimeTable[1]);
      // Stops between cases so the next start gets a new sketch; the @AfterEach stop then finds
      // exited already set.
      stop();
    }
  }

  @Test
  void boxPressKeepsCheckedBoxesAPrefix() throws Exception {
    start(NUTAKU);
    // Raid goes 0 → 3 on its third box, 3 → 1 on its second, then 4 on its fourth, while Daily
    // stays 0.
    clickBox(1, 2);
    assertEquals(3, values(sketch)[1]);
    clickBox(1, 1);
    assertEquals(1, values(sketch)[1]);
    clickBox(1, 3);
    assertEquals(4, values(sketch)[1]);
    assertEquals(0, values(sketch)[0]);
  }

  @Test
  void closeButtonSavesProgressAndNextStartRestoresIt() throws Exception {
    start(NUTAKU);
    clickBox(0, 1);
    clickBox(1, 2);
    // tap rather than click, since the sketch exits and no frame would run sync's tasks.
    tap(230, 10);
    waitFor(() -> exited);
    // The save holds a "value" header and then one value per mission, in mission order.
    assertEquals(List.of("value", "2", "3"), Files.readAllLines(dir.resolve("save.csv")));
    start(null);
    assertArrayEquals(new int[] {2, 3}, values(sketch));
  }

  @Test
  void timerBarStartsCountdownThatCancelsOrEndsWithChime() throws Exception {
    start(NUTAKU);
    boolean[] played = {false};
    // The subclass's play only sets a flag, so the test can see whether the countdown's end plays
    // the chime.
    AbilityTimer.Glbl.chime = new SoundFile(sketch, "chime.mp3") {
      @Override
      public void play() {
        played[0] = true;
      }
    };
    AbilityTimer.TimerDisplay display = item(AbilityTimer.TimerBar.class).td;
    click(20, 100);
    assertTrue(AbilityTimer.Glbl.isTimerMode());
    // 130x100 is asked for; Processing soon grows a window to its least height, 128.
    waitFor(() -> sketch.width == 130 && sketch.height <= 128);
    // endTime is in sketch millis; a click at y 100 should give 50 s, and the range allows up to 5
    // s spent in syncs and waits.
    int left = display.endTime - sketch.millis();
    assertTrue(45000 < left && left <= 50000, "left " + left);
    // A click inside the small timer window is expected to cancel: mode returns, the window
    // restores to 240×320 and no chime plays.
    click(50, 20);
    assertFalse(AbilityTimer.Glbl.isTimerMode());
    waitFor(() -> sketch.width == 240 && sketch.height == 320);
    assertFalse(played[0]);

    // A click at y 5 is expected to start a countdown short enough to end within 2.5 s plus one
    // sync.
    click(20, 5);
    assertTrue(AbilityTimer.Glbl.isTimerMode());
    Thread.sleep(2500);
    sync();
    assertFalse(AbilityTimer.Glbl.isTimerMode());
    assertTrue(played[0]);
    waitFor(() -> sketch.width == 240 && sketch.height == 320);
  }

  /** A zone in which now falls on the given minute of the day, counted from a slot's start. */
  ZoneOffset zoneWhere(IntPredicate minuteOfDay) {
    // Tries each whole-minute offset in ZoneOffset's ±18:00 range and returns the first where now
    // lands at the wanted minute relative to one of that weekday's three dmm slots.
    Instant now = Instant.now();
    for (int m = -18 * 60; m <= 18 * 60; ++m) {
      ZonedDateTime t = now.atOffset(ZoneOffset.ofTotalSeconds(m * 60)).toZonedDateTime();
      int w = t.getDayOfWeek().getValue();
      for (int j = 0; j < 3; ++j) {
        // Slots are stored three per weekday from Monday (w = 1 gives indexes 0 to 2) as hours; a
        // negative start is skipped, and a start of 19.0 makes 19:29 minute 29.
        float start = sketch.dmmGemTimeTable[(w - 1) * 3 + j];
        if (start >= 0 && minuteOfDay.test(t.getHour() * 60 + t.getMinute() - (int) (start * 60))) {
          return ZoneOffset.ofTotalSeconds(m * 60);
        }
      }
    }
    // Reached only if no offset and slot satisfy the predicate.
    throw new AssertionError("no zone found");
  }

  @Test
  void wallClockMarksSlotsAndListsThemInLocalZone() throws Exception {
    start(NUTAKU);
    // Minute 29 of a slot is expected to count as the last minute, setting isLastOneMinute and
    // drawing the yellow mark read at (159, 315).
    AbilityTimer.WallClock inLastMinute = sketch.new WallClock(zoneWhere(d -> d == 29));
    int[] mark = new int[1];
    List<String> shown = texts(() -> {
      inLastMinute.render();
      mark[0] = sketch.get(159, 315);
    });
    assertTrue(AbilityTimer.Glbl.isLastOneMinute);
    assertTrue(shown.get(0).matches("\\w{3} \\d\\d:[25]9:\\d\\d"), shown.get(0));
    assertEquals(0xffffff00, mark[0]);

    // Two hours before a slot is outside it: the flag clears, the pixel is black and the first
    // text switches to a date form.
    AbilityTimer.WallClock outside = sketch.new WallClock(zoneWhere(d -> d == -120));
    shown = texts(() -> {
      outside.render();
      mark[0] = sketch.get(159, 315);
    });
    assertFalse(AbilityTimer.Glbl.isLastOneMinute);
    assertTrue(shown.get(0).matches("\\w{3} [ \\d]\\d \\d\\d:\\d\\d"), shown.get(0));
    assertEquals(0xff000000, mark[0]);

    // Fixes the local zone that the table is converted to; finally restores it for later tests.
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    try {
      // Thursday 02:00 in Los Angeles: the next slot is Thursday 19:00 there, Friday 12:00 here.
      shown = texts(() -> item(AbilityTimer.WallClock.class)
          .putGemQuestTable(Instant.parse("2026-12-17T10:00:00Z")));
    } finally {
      TimeZone.setDefault(zone);
    }
    // The next slot is wrapped in > and <, and each row ends with a space.
    assertTrue(shown.contains("Fri >12:00< 16:00 "), shown.toString());
    assertTrue(shown.contains("Sun  05:00  11:00  15:00 "), shown.toString());
    assertTrue(shown.contains("Asia/Tokyo"), shown.toString());
  }

  @Test
  void minimizeAndDragMoveTheWindowOnlyFromTheBackground() throws Exception {
    start(NUTAKU);
    // A drag starting at box (0, 0) leaves the window still, while one starting at (150, 250)
    // moves it the full (40, 30).
    assertEquals(new Point(0, 0), drag(125, 15, 40, 30));
    assertEquals(new Point(40, 30), drag(150, 250, 40, 30));
    // The tap at (210, 10) is expected to iconify the frame.
    click(210, 10);
    assertTrue((AbilityTimer.Glbl.jf.getExtendedState() & Frame.ICONIFIED) != 0);
  }

  /** Sets the pattern's rows (leftmost pixel as the highest of w bits) into img at (x, y). */
  static PImage paint(PImage img, int x, int y, short[] rows, int w, int color) {
    // Bits are read from bit w − 1 (leftmost) down to 0; with w 8, row 0x81 sets pixels 0 and 7.
    // The pattern must fit inside img or the index goes out of range.
    for (int py = 0; py < rows.length; ++py) {
      for (int px = 0; px < w; ++px) {
        if ((rows[py] >> (w - 1 - px) & 1) == 1) {
          img.pixels[(y + py) * img.width + x + px] = color;
        }
      }
    }
    return img;
  }

  /** A w-wide patch of white pattern pixels on black, moved shift pixels to the left. */
  static PImage patch(short[] rows, int w, int shift) {
    short[] shifted = new short[rows.length];
    for (int i = 0; i < rows.length; ++i) {
      // Bits shifted past the w-bit mask are dropped, so the leftmost columns fall off: w 8, shift
      // 1 turns 0x81 into 0x02.
      shifted[i] = (short) ((rows[i] << shift) & ((1 << w) - 1));
    }
    PImage img = new PImage(w, rows.length, PApplet.RGB);
    Arrays.fill(img.pixels, 0xff000000);
    // −1 is 0xffffffff, opaque white.
    return paint(img, 0, 0, shifted, w, -1);
  }

  /** A screen image: the marker column at x 142 and the 960x640 game window below it. */
  static PImage gameScreen() {
    // The marker takes rows 0 to 7 of column 142, so the 960×640 game area starts at y 8, hence
    // the + 8 in later paints.
    PImage img = new PImage(960, 648, PApplet.RGB);
    Arrays.fill(img.pixels, 0xff000000);
    paint(img, 142, 0, new short[] {0, 1, 0, 1, 0, 1, 1, 0}, 1, 0xff00ff00);
    return img;
  }

  @Test
  void scouterFindsGameWindowAndReadsHpOrAccessory() throws Exception {
    start(NUTAKU);
    // Moves the sketch below the 648-pixel-high game frame that is later placed at (0, 0), so
    // neither covers the other.
    on(() -> sketch.getSurface().setLocation(300, 690));
    sync();
    AbilityTimer.DrawerButton drawer = item(AbilityTimer.DrawerButton.class);
    // The click at (230, 147) toggles the scouter; enabling it widens the sketch to 840.
    click(230, 147);
    assertTrue(AbilityTimer.Glbl.scouterEnabled);
    waitFor(() -> sketch.width == 840);

    // Party members 0 and 1: a "v" of "Lv" and a red HP bar 16 px below it, filled to x 107 and 88.
    PImage hp = gameScreen();
    paint(hp, 215, 16 + 8, AbilityTimer.OcrVTable[0], 8, 0xffffffff);
    paint(hp, 165, 31 + 8, AbilityTimer.OcrVTable[0], 8, 0xffffffff);
    // Each bar row lies 16 below its "v" (24 + 16 = 40) and starts 10 px left of it, at x 205.
    Arrays.fill(hp.pixels, (32 + 8) * 960 + 205, (32 + 8) * 960 + 205 + 108, 0xffff0000);
    Arrays.fill(hp.pixels, (47 + 8) * 960 + 155, (47 + 8) * 960 + 155 + 89, 0xffff0000);
    // The enhance view of an SSR accessory: level 12 and exp to next 345 on an orange rarity mark.
    PImage ac = gameScreen();
    short[][] digits = AbilityTimer.OcrNumberTable;
    paint(ac, 687 + 196, 103 + 3 + 8, digits[1], 8, 0xffffffff);
    paint(ac, 687 + 206, 103 + 3 + 8, digits[2], 8, 0xffffffff);
    for (int i = 1; i < 4; ++i) {
      paint(ac, 687 + 111 + 10 * i, 103 + 301 + 8, digits[2 + i], 8, 0xffffffff);
    }
    ac.pixels[(103 + 156 + 8) * 960 + 687 + 161] = 0xffe6c873;

    JFrame game = new JFrame();
    JLabel label = new JLabel();
    game.setUndecorated(true);
    game.add(label);
    try {
      label.setIcon(new ImageIcon((BufferedImage) hp.getNative()));
      game.setBounds(0, 0, 960, 648);
      game.setVisible(true);
      // Gives the frame time to paint before the scouter reads the screen.
      Thread.sleep(500);
      List<String> shown = texts(drawer.scouter::render);
      assertEquals(List.of("30%", "30%", "50%", "50%"),
          shown.stream().filter(s -> s.endsWith("%")).toList());

      label.setIcon(new ImageIcon((BufferedImage) ac.getNative()));
      Thread.sleep(500);
      shown = texts(drawer.scouter::render);
      assertEquals(List.of("SSR", "Lv   12", "NEXT 345", "to Lv50: 13240exp"), shown.subList(0, 4));
    } finally {
      game.dispose();
    }
    click(230, 147);
    assertFalse(AbilityTimer.Glbl.scouterEnabled);
    waitFor(() -> sketch.width == 240);
  }

  @Test
  void ocrReadsEachTableShiftedOrNotAndRejectsNoise() {
    // Each row holds the OCR kind passed to ocrNumber, its digit table and the glyph width in
    // bits.
    Object[][] tables = {
      {AbilityTimer.Glbl.OcrEnhLv, AbilityTimer.OcrNumberTable, 8},
      {AbilityTimer.Glbl.OcrInfoLv, AbilityTimer.OcrNumber2Table, 10},
      {AbilityTimer.Glbl.OcrInfoNext, AbilityTimer.OcrNumber3Table, 8},
    };
    for (Object[] t : tables) {
      short[][] table = (short[][]) t[1];
      int w = (int) t[2];
      for (int n = 0; n < table.length; ++n) {
        // Every digit must be read both in place and moved one pixel left.
        for (int shift = 0; shift < 2; ++shift) {
          assertEquals(n, AbilityTimer.Glbl.ocrNumber(patch(table[n], w, shift), (int) t[0]),
              "kind " + t[0] + " digit " + n + " shift " + shift);
        }
      }
      // A fully lit patch matches no digit, and ocrNumber must return −1 for it.
      short[] full = new short[table[0].length];
      Arrays.fill(full, (short) ((1 << w) - 1));
      assertEquals(-1, AbilityTimer.Glbl.ocrNumber(patch(full, w, 0), (int) t[0]));
    }
    assertTrue(AbilityTimer.Glbl.ocrV(patch(AbilityTimer.OcrVTable[0], 8, 0)));
    assertTrue(AbilityTimer.Glbl.ocrV(patch(AbilityTimer.OcrVTable[0], 8, 1)));
    assertFalse(AbilityTimer.Glbl.ocrV(patch(AbilityTimer.OcrVTable[1], 8, 0)));
    // A short of −1 has all 16 bits set, so the 8-wide patch is solid white.
    short[] white = {-1, -1, -1, -1, -1, -1, -1, -1};
    assertFalse(AbilityTimer.Glbl.ocrV(patch(white, 8, 0)));
  }

  @Test
  void expToMaxAndTimerSecondsFollowTheirTables() {
    assertEquals(400, AbilityTimer.Glbl.calculateExpToMax(30, 28, 100));
    assertEquals(0, AbilityTimer.Glbl.calculateExpToMax(50, 50, 123));
    // An unstarted sketch is enough here: only mouseY is set before computeSeconds is called, 98
    // giving 49 s and 140 giving 75 s.
    AbilityTimer s = new AbilityTimer();
    AbilityTimer.TimerBar bar = s.new TimerBar(180, 5, 5, null);
    int[][] cases = {{98, 49}, {140, 75}};
    for (int[] c : cases) {
      s.mouseY = c[0];
      assertEquals(c[1], bar.computeSeconds());
    }
  }
}
