/*
 * Drives the running sketch from outside. A single shared sketch is started once, and the tests
 * run in method-name order, each starting from the state the earlier ones left, such as whether
 * the demo is on, the held peaks and the reference toggle. Mouse input is posted as Processing
 * events, and each step waits a few frames so that draw() has acted on it. File and message
 * dialogs are found among the open AWT windows, checked and closed. The expected spectra come from
 * the sketch's own fix_fft and abs_fft.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.MouseEvent;

/**
 * One test a job of the running sketch, in the order of the jobs; the mouse goes through the
 * Interactive stand-in and the widgets, as a user's does.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class VibrationAnalysisToolTest {
  /**
   * Shared by every test, so a test that switches the demo or a toggle switches it back unless a
   * later test relies on the change.
   */
  static vibration_analisys_tool sketch;
  /**
   * Static, so a single directory serves every file written by the tests.
   */
  @TempDir static Path dir;

  @BeforeAll
  static void start() {
    sketch = new vibration_analisys_tool();
    // runSketch starts the sketch on its own thread, and the three-frame wait lets setup() and the
    // first draws finish before any test reads sketch fields.
    PApplet.runSketch(new String[] {"vibration_analisys_tool"}, sketch);
    frames(3);
  }

  /**
   * Polls every 5 ms; the assertion fails the calling test with "timed out" once 30 seconds have
   * passed.
   */
  static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  static void frames(int count) {
    // The target is fixed before waiting, counted from the current frame: at frameCount 100,
    // frames(3) waits until frame 103.
    int target = sketch.frameCount + count;
    await(() -> sketch.frameCount >= target);
  }

  /** Posts a mouse event and waits until draw() has seen what it did. */
  static void mouse(int action, int x, int y) {
    // Arguments are a null native event, the time, the action, no modifiers, the position, the
    // left button and a click count of 1; postEvent hands it to the sketch thread, hence the frame
    // wait.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PConstants.LEFT, 1));
    frames(3);
  }

  static void click(int x, int y) {
    mouse(MouseEvent.PRESS, x, y);
    mouse(MouseEvent.RELEASE, x, y);
  }

  static Window awaitWindow(Predicate<Window> match) {
    // A one-element array lets the lambda store the window it found; the first showing window that
    // passes the predicate is returned.
    Window[] found = new Window[1];
    await(() -> (found[0] = Arrays.stream(Window.getWindows())
        .filter(w -> w.isShowing() && match.test(w)).findFirst().orElse(null)) != null);
    return found[0];
  }

  /** Clicks a button that opens a file dialog, checks its title and cancels it. */
  static void clickToFileDialog(int x, int y, String title) throws Exception {
    click(x, y);
    FileDialog dialog = (FileDialog) awaitWindow(w -> w instanceof FileDialog);
    assertEquals(title, dialog.getTitle());
    dialog.setFile(null); // no file chosen, as on cancel
    // shown on the event thread, so closed there, from inside its modal loop
    EventQueue.invokeAndWait(dialog::dispose);
  }

  /** Runs the action on its own thread and returns the message of the dialog that it shows, closing it. */
  static String dialogMessage(Runnable action) throws InterruptedException {
    // The action runs on its own thread because the dialog it opens is modal and would block the
    // thread that called it.
    Thread thread = new Thread(action);
    thread.start();
    JDialog dialog = (JDialog) awaitWindow(w -> w instanceof JDialog);
    // Takes the text from the option pane, which sits as the first component of the dialog's
    // content pane.
    String message = ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage().toString();
    // a modal dialog closed the moment it shows can miss the close, so close it until the action ends
    do { dialog.dispose(); thread.join(1000); } while (thread.isAlive());
    return message;
  }

  static int[] spectrum(int[] samples) {
    // The 256 samples, doubled, fill the real part with a zero imaginary part; 8 is log2 of 256,
    // and the magnitudes are read back from real, bins 0 to 128. With the doubling, a sine of
    // amplitude 60 reads 60 in its bin.
    int[] real = new int[256], imag = new int[256];
    for (int i = 0; i < 256; i++) real[i] = samples[i] * 2;
    sketch.fix_fft(real, imag, 8);
    sketch.abs_fft(real, imag, 256);
    return Arrays.copyOf(real, 129);
  }

  static int largestBin(int[] bins) {
    // Ties keep the lowest index, and an empty array gives 0.
    int best = 0;
    for (int i = 1; i < bins.length; i++) if (bins[i] > bins[best]) best = i;
    return best;
  }

  @Test
  void job01StartOpensTheWindow() {
    awaitWindow(w -> w instanceof Frame && vibration_analisys_tool.TITLE.equals(((Frame) w).getTitle()));
    assertEquals(810, sketch.width);
    assertEquals(400, sketch.height);
    frames(2);
  }

  @Test
  void job02DemoRunsAndStops() {
    assertTrue(sketch.buttonDemo.glow);
    int[] before = sketch.samplesX.clone();
    frames(2);
    // The samples must change while the demo runs; the peak bin is then the head speed divided by
    // 312.5, rounded, so 2900 rpm gives 9.28 and bin 9.
    assertFalse(Arrays.equals(before, sketch.samplesX));
    // bins are 312.5 rpm apart
    assertEquals(Math.round(sketch.headspeed / 312.5F), largestBin(spectrum(sketch.samplesX.clone())));

    // (260, 360) is the Demo button, and each click toggles it; the second click turns the demo
    // back on for later tests.
    click(260, 360);
    assertFalse(sketch.buttonDemo.glow);
    int[] stopped = sketch.samplesX.clone();
    frames(2);
    assertArrayEquals(stopped, sketch.samplesX);
    click(260, 360);
    assertTrue(sketch.buttonDemo.glow);
  }

  @Test
  void job03SliderSetsTheHeadSpeed() {
    // The middle of the track gives 0.5, a head speed of 2900 and a motor speed of 24650, which is
    // 8.5 times the head speed; the press is released so the slider is not left held.
    mouse(MouseEvent.PRESS, 420, 319);
    assertEquals(0.5F, sketch.slider.value);
    assertEquals(2900F, sketch.headspeed);
    assertEquals(24650F, sketch.motorspeed);
    mouse(MouseEvent.RELEASE, 420, 319);
  }

  @Test
  void job04AxisTogglesShowTheirSpectrum() {
    // Each toggle is clicked twice in all, so the second round puts every axis back as it was.
    click(540, 280); // Pitch off
    click(590, 280); // Roll on
    click(690, 280); // Max on
    assertTrue(sketch.toggleY.on);
    assertTrue(Arrays.stream(sketch.fft_peaks).max().getAsInt() > 20, "Roll's head peak is held");
    click(540, 280);
    click(590, 280);
    click(690, 280);
    assertFalse(sketch.toggleY.on);
  }

  @Test
  void job05MaxHoldAndReset() {
    click(260, 360); // demo off, so the samples stay
    click(690, 280); // Max on
    // The samples are frozen with the demo off, so every held peak must be at least the bin
    // computed now.
    int[] bins = spectrum(sketch.samplesX);
    for (int i = 0; i < 129; i++) assertTrue(sketch.fft_peaks[i] >= bins[i], "bin " + i);
    click(690, 280); // Max off
    click(527, 360); // Reset Max
    assertArrayEquals(new int[129], sketch.fft_peaks);
    click(260, 360);
  }

  @Test
  void job06SaveMaxWritesTheReferenceFile() throws Exception {
    // The dialog is only checked and cancelled; the save callback is then called directly with a
    // file, writing a header, the count 129 and one value per line.
    clickToFileDialog(617, 360, "Save Reference Plot");
    for (int i = 0; i < 129; i++) sketch.fft_peaks[i] = i;
    File file = dir.resolve("max.ref").toFile();
    sketch.saveMaxFileSelected(file);
    List<String> expected = new ArrayList<>(List.of("VIB_REF_PLOT", "129"));
    for (int i = 0; i < 129; i++) expected.add(String.valueOf(i));
    assertEquals(expected, Files.readAllLines(file.toPath()));
  }

  @Test
  void job07LoadRefReadsTheSavedFileAndCancelCopiesTheMax() throws Exception {
    // Peaks of 2i are saved and loaded back; the load must switch the reference on and copy all
    // 129 values.
    for (int i = 0; i < 129; i++) sketch.fft_peaks[i] = 2 * i;
    File file = dir.resolve("load.ref").toFile();
    sketch.saveMaxFileSelected(file);
    sketch.toggleRef.on = false;
    sketch.loadRefFileSelected(file);
    assertTrue(sketch.toggleRef.on);
    assertArrayEquals(sketch.fft_peaks, sketch.fft_ref);

    // Cancelling the load dialog must copy the current peaks, so the changed bin 5 shows up in the
    // reference; the wait covers a callback on another thread.
    sketch.fft_peaks[5] = 99;
    sketch.toggleRef.on = false;
    clickToFileDialog(707, 360, "Load Reference Plot");
    await(() -> sketch.toggleRef.on);
    assertEquals(99, sketch.fft_ref[5]);
  }

  @Test
  void job07LoadRefRefusesOtherLayouts() throws Exception {
    int[] before = sketch.fft_ref.clone();
    List<String> values = new ArrayList<>();
    for (int i = 0; i < 129; i++) values.add("7");
    // Bad layouts are a wrong header with 129 values, a count of 128 with 128 values, and a count
    // of 129 with only 128 values; each must leave the reference unchanged.
    List<List<String>> layouts = List.of(
        List.of("VIB_REF_PLOX", "129"), List.of("VIB_REF_PLOT", "128"), List.of("VIB_REF_PLOT", "129"));
    for (int k = 0; k < layouts.size(); k++) {
      List<String> lines = new ArrayList<>(layouts.get(k));
      lines.addAll(k == 0 ? values : values.subList(1, 129)); // 128 values for the last two
      File file = Files.write(dir.resolve("bad" + k + ".ref"), lines).toFile();
      assertEquals("Incorrect file format!", dialogMessage(() -> sketch.loadRefFileSelected(file)), "layout " + k);
      assertArrayEquals(before, sketch.fft_ref);
    }
  }

  @Test
  void job08RefToggleFlips() {
    boolean before = sketch.toggleRef.on;
    click(740, 280);
    assertNotEquals(before, sketch.toggleRef.on);
  }

  @Test
  void job09ScreenGrabSavesTheWindow() throws Exception {
    clickToFileDialog(390, 360, "Save Screenshot");
    File file = dir.resolve("grab.png").toFile();
    sketch.screenGrabFileSelected(file);
    // screenGrab goes back to null once the sketch has handled the grab; two more frames pass
    // before the file is read.
    await(() -> sketch.screenGrab == null);
    frames(2);
    var image = ImageIO.read(file);
    assertEquals(810, image.getWidth());
    assertEquals(400, image.getHeight());
    assertEquals(0xFFE1E1E1, image.getRGB(73, 353), "the Live button is drawn over the frame");
  }

  @Test
  void job10PlaybackStopsTheDemoAndRefusesTheFile() throws Exception {
    assertTrue(sketch.buttonDemo.glow);
    // Opening the load dialog must stop the demo; a three-number CSV line is then rejected.
    clickToFileDialog(170, 360, "Load Flight Data");
    assertFalse(sketch.buttonDemo.glow);
    File file = Files.writeString(dir.resolve("flight.csv"), "1,2,3\n").toFile();
    assertEquals("Incorrect file format!", dialogMessage(() -> sketch.fileSelected(file)));
  }

  @Test
  void job11LiveStopsTheDemoAndIsNotImplemented() throws Exception {
    // The previous test left the demo off, so this click turns it back on.
    click(260, 360);
    assertTrue(sketch.buttonDemo.glow);
    // The Live click opens a modal message, so it runs inside dialogMessage on its own thread.
    assertEquals("Not implemented!", dialogMessage(() -> click(80, 360)));
    assertFalse(sketch.buttonDemo.glow);
  }

  @Test
  void job12WidgetsLightUpUnderTheMouse() {
    // Moves set mouseIsOver, while presses and releases set buttonIsPressed.
    mouse(MouseEvent.MOVE, 527, 360);
    assertTrue(sketch.buttonResetMax.mouseIsOver);
    mouse(MouseEvent.MOVE, 527, 200);
    assertFalse(sketch.buttonResetMax.mouseIsOver);
    mouse(MouseEvent.PRESS, 527, 360);
    assertTrue(sketch.buttonResetMax.buttonIsPressed);
    mouse(MouseEvent.RELEASE, 527, 360);
    assertFalse(sketch.buttonResetMax.buttonIsPressed);
  }

  @Test
  void fftGivesTheAmplitudeOfASineOnABinCentre() {
    int[] samples = new int[256];
    // Ten whole cycles in 256 samples put the sine exactly on bin 10, so the other bins hold only
    // rounding leakage of at most 1.
    for (int i = 0; i < 256; i++) samples[i] = (int) Math.round(60 * Math.sin(2 * Math.PI * 10 * i / 256));
    int[] bins = spectrum(samples);
    assertEquals(60, bins[10], 1);
    for (int i = 0; i < 129; i++) if (i != 10) assertTrue(bins[i] <= 1, "bin " + i + " is " + bins[i]);
  }

  @Test
  void sliderClampsToTheTrack() {
    // The press makes the slider the held widget that receives the drags; dragging past either end
    // of the track clamps the value to 0 or 1.
    mouse(MouseEvent.PRESS, 420, 319);
    mouse(MouseEvent.DRAG, 20, 319);
    assertEquals(0F, sketch.slider.value);
    mouse(MouseEvent.DRAG, 800, 319);
    assertEquals(1F, sketch.slider.value);
    mouse(MouseEvent.RELEASE, 800, 319);
  }
}
