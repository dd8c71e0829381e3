/*
 * Runs a Processing sketch that shows vibration spectra for three axes. Each frame, draw polls the
 * widgets' one-shot release flags and, in demo mode, synthesises samples from the slider-set head
 * speed with the waveform generator. It then copies each enabled axis into the shared
 * realNumbers/imaginaryNumbers buffers, runs the fixed-point FFT in place, turns bins into
 * magnitudes and plots them over axes whose geometry draw_axes stores in the plot_* fields. File
 * dialogs report back through named callbacks, and the screen grab they request is written on the
 * next draw. The running per-bin maximum in fft_peaks can be saved, and a reference can be
 * reloaded, as a text file with one value per line.
 */
import de.bezier.guido.Interactive;

import java.io.File;

import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.core.PImage;

public class vibration_analisys_tool extends PApplet {

//------------------------------------------------------------------------------------
static final String ICON  = "app_icon.png";
static final String TITLE = "Spartan Vibration Analysis Tool";

PImage watermark;

Slider slider;
Toggle toggleX, toggleY, toggleZ, toggleMax, toggleRef, togglePoints;
Button buttonOpen, buttonPlay, buttonDemo, buttonLive, buttonResetMax, buttonSaveMax, buttonLoadRef, buttonCapture;

public void changeAppIcon(String img) {
  surface.setIcon(loadImage(img));
}

public void changeAppTitle(String title) {
  surface.setTitle(title);
}

/**
 * Interactive.make must run before any widget is built, because every Button, Slider and Toggle
 * constructor calls Interactive.add.
 */
public void setup() {
  changeAppTitle(TITLE);
  changeAppIcon(ICON);
  background(255);
  watermark = loadImage("watermark.png");

  //resolves mouse broadcasting
  Interactive.make(this);

  //create conroll buttons
  toggleX      = new Toggle(530 , 270, 38, 23, true,  "Pitch",      X_COLOUR);
  toggleY      = new Toggle(580 , 270, 38, 23, false, "Roll",       Y_COLOUR);
  toggleZ      = new Toggle(630 , 270, 38, 23, false, "Yaw",       Z_COLOUR);
  toggleMax    = new Toggle(680 , 270, 38, 23, false, "Max",      MAX_COLOUR);
  toggleRef    = new Toggle(730 , 270, 38, 23, false, "Ref",      REF_COLOUR);
  //sliders
  slider          = new Slider(70, 310, 700, 18);
  buttonLive      = new Button(70, 350, 73 , 21, "Live");
  buttonPlay      = new Button(160, 350, 73 , 21, "Playback");
  // Demo starts switched on, so curves appear as soon as the window opens.
  buttonDemo      = new Button(250, 350, 73 , 21, "Demo");  buttonDemo.glow = true;
  buttonCapture   = new Button(380, 350, 73 , 21, "Screen Grab");
  buttonResetMax  = new Button(517, 350, 73 , 21, "Reset Max");
  buttonSaveMax   = new Button(607, 350, 73 , 21, "Save Max");
  buttonLoadRef   = new Button(697, 350, 73 , 21, "Load Ref");
  // Placed at y=760, below the 400-pixel window set in settings, next to the sample graph that
  // draw shows only when the height exceeds 600.
  togglePoints    = new Toggle(730 , 760, 38, 23, false, "Pts", POINTS_COLOUR);
}

// FFT optimised for integer values and 256 length input -----
final int fft_log2_size = 8;
final int fft_array_size = 256;
/**
 * 129 is 256/2+1: bins 0 (DC) to 128 (half the sample rate); for real input the upper half mirrors
 * the lower, so only these are plotted.
 */
final int fft_output_points = 129;
/**
 * fix_fft and abs_fft overwrite these buffers in place, so every axis refills both arrays before
 * its own transform.
 */
int[] realNumbers      = new int[fft_array_size];    // FFT real values. (Input is here)
int[] imaginaryNumbers = new int[fft_array_size];    // FFT imaginary values. (Input is here)
//-------------------------------------------------------------------------------------

// Captured FFT data calculation
final float sample_period = 0.00075F;
int demo_frame = 0;
int[] samplesX = new int[fft_array_size];
int[] samplesY = new int[fft_array_size];
int[] samplesZ = new int[fft_array_size];
/**
 * Per-bin maximum magnitude over every enabled axis and frame while Max is on; Reset Max zeroes it
 * and Save Max writes it out.
 */
int[] fft_peaks = new int[fft_output_points];
int[] fft_ref   = new int[fft_output_points];

// Vortex gear ratios and RPM
final float DEFAULT_GEAR_RATIO = 8.5F;
final float DEFAULT_TAIL_RATIO = 4.54F;

float vortex_gear_ratio = DEFAULT_GEAR_RATIO;
float vortex_tail_ratio = DEFAULT_TAIL_RATIO;

float vortex_rpm = 2100;
/**
 * In rpm; set by make_demo_vibrations and read by the spectrum markers and the rpm label.
 */
float headspeed, motorspeed, tailspeed;

/**
 * Passed only as the default selection of the open and save dialogs.
 */
final File somePNG = new File("*.png");
final File someCSV = new File("*.csv");
final File someREF = new File("*.ref");
/**
 * Path handed from the save dialog's callback to draw; null means no grab is pending.
 */
String screenGrab = null;
/**
 * Written by draw_axes and read by draw_plot, draw_points and draw_marker, so those calls must
 * follow the draw_axes call of the graph they belong to.
 */
float plot_x, plot_y, plot_w, plot_h, y_scale, x_scale;
//------------------------------------------------------------------------------------

//redraw / UI events
public void draw() {
  //screen grab
  if (screenGrab != null) {   
    // This runs before background clears the window, so the image holds the complete previous
    // frame; clearing the path makes each selection save once.
    save(screenGrab);
    screenGrab = null;
  }

  //change demo mode flag
  if (buttonDemo.unclicked()) {
    buttonDemo.glow = !buttonDemo.glow;
    buttonLive.glow = false; buttonPlay.glow = false;
  }
  
  //open live mode
  if (buttonLive.unclicked()) {
    buttonLive.glow = false;
    buttonDemo.glow = false;
    buttonPlay.glow = false;
    JOptionPane.showMessageDialog(null, "Not implemented!", "Error", JOptionPane.ERROR_MESSAGE);
  }
  
  //open Play mode
  if (buttonPlay.unclicked()) {
    buttonLive.glow = false;
    buttonDemo.glow = false;
    buttonPlay.glow = false;
    selectInput("Load Flight Data", "fileSelected", someCSV);
  }
  //ask where to save the screen grab
  if (buttonCapture.unclicked()) selectOutput("Save Screenshot", "screenGrabFileSelected", somePNG);

  if (buttonResetMax.unclicked()) for (int i = 0; i < fft_output_points; i++) fft_peaks[i] = 0;
  if (buttonSaveMax.unclicked()) selectOutput("Save Reference Plot", "saveMaxFileSelected", someREF);
  if (buttonLoadRef.unclicked()) selectInput("Load Reference Plot", "loadRefFileSelected", someREF);
  

  // Cleared after the event handlers, so everything below redraws the whole window each frame.
  background(255);

  // Samples are regenerated only while Demo glows; otherwise the sample arrays keep their last
  // contents.
  if (buttonDemo.glow) {
    make_demo_vibrations(slider.value);
    fill(0);
    text(round(headspeed) + "rpm", 80, 295);
  }
 
  // The energy graph draws its markers with its own axes before the sample graph overwrites
  // plot_*; with the 400-pixel height from settings the second test is false.
  plot_vibration_enegry();
  if ( height > 600 ) plot_vibration_samples();

}


//------------------------------------------------------------------------------------
// File Selectors
//------------------------------------------------------------------------------------
public void fileSelected(File selection) {
  // A null selection means the dialog was closed or cancelled.
  if (selection == null) {
    println("Window was closed or the user hit cancel.");
  } else {
    println("User selected " + selection.getAbsolutePath());
    JOptionPane.showMessageDialog(null, "Incorrect file format!", "Error", JOptionPane.ERROR_MESSAGE);
  }
}

public void screenGrabFileSelected(File selection) {
  if (selection == null) {
    println("Window was closed or the user hit cancel.");
  } else {
    println("Screem Grab - User selected " + selection.getAbsolutePath());
    // Only the path is stored here; draw does the saving.
    screenGrab = selection.getAbsolutePath();
  }
}

public void saveMaxFileSelected(File selection) {
  if (selection == null) {
    println("Window was closed or the user hit cancel.");
  } else {
    println("User selected " + selection.getAbsolutePath());
    // Builds "VIB_REF_PLOT,129,v0,...,v128"; splitting on commas lets saveStrings write one token
    // per line, 131 lines in all.
    String joinedNumbers = "VIB_REF_PLOT," + str(fft_output_points) + "," + join(nf(fft_peaks, 0), ",");
    String save_list[] = split(joinedNumbers, ',');
    saveStrings(selection.getAbsolutePath(), save_list);
  }
}

public void loadRefFileSelected(File selection) {
  if (selection == null) {
    println("Window was closed or the user hit cancel.");
    // On cancel, the current peaks are copied into the reference and the reference trace is
    // switched on.
    for (int i = 0; i < fft_output_points; i++) fft_ref[i] = fft_peaks[i];
    toggleRef.on = true; return;
  } else {
    println("User selected " + selection.getAbsolutePath());
    String load_list[] = loadStrings(selection.getAbsolutePath());
    println(load_list);
    // Accepts only the header, a count equal to the number of following lines, and that count
    // equal to 129; a 131-line file passes, a 130-line one fails.
    if (load_list != null && load_list.length >= 2 && load_list[0].equals("VIB_REF_PLOT") && PApplet.parseInt(load_list[1]) == (load_list.length-2) && PApplet.parseInt(load_list[1]) == fft_output_points) {
      println("File good");
      // Values start after the two header lines.
      for (int i = 0; i < fft_output_points; i++) fft_ref[i] = PApplet.parseInt(load_list[i+2]);
      toggleRef.on = true; return;
    }
    JOptionPane.showMessageDialog(null, "Incorrect file format!", "Error", JOptionPane.ERROR_MESSAGE);
  }
}



//------------------------------------------------------------------------------------
public void plot_vibration_enegry() {
  image(watermark, 210, 50);
  float max_freq = 40000;
  // X axis 0 to 40000 rpm with ticks every 5000; y axis 0 to 100 with ticks every 20.
  draw_axes(70, 230, 700, 200, 0, 0, max_freq, 100, max_freq/8, 20, "RPM", "Vibr. Energy");

  if (toggleX.on) {
    for (int i = 0; i < fft_array_size; i++) {
      // Samples are doubled on the way in; the imaginary part is zeroed because the input is real
      // and the previous transform left data there.
      realNumbers[i] = samplesX[i]*2;
      imaginaryNumbers[i] = 0;
    }
    // log2 size 8 means a 256-point transform; abs_fft converts all 256 bins but only the first
    // 129 are drawn.
    fix_fft(realNumbers, imaginaryNumbers, fft_log2_size);
    abs_fft(realNumbers, imaginaryNumbers, fft_array_size);
    draw_plot(realNumbers, fft_output_points, X_COLOUR, 100);
    // All enabled axes feed the same peak array, so each bin keeps the largest magnitude of any
    // axis.
    if (toggleMax.on) {
      for (int i = 0; i < fft_output_points; i++)
        if (realNumbers[i] > fft_peaks[i]) fft_peaks[i] = realNumbers[i];
    }
  }

  if (toggleY.on) {
    for (int i = 0; i < fft_array_size; i++) {
      realNumbers[i] = samplesY[i]*2;
      imaginaryNumbers[i] = 0;
    }
    fix_fft(realNumbers, imaginaryNumbers, fft_log2_size);
    abs_fft(realNumbers, imaginaryNumbers, fft_array_size);
    draw_plot(realNumbers, fft_output_points, Y_COLOUR, 100);
    if (toggleMax.on) {
      for (int i = 0; i < fft_output_points; i++)
        if (realNumbers[i] > fft_peaks[i]) fft_peaks[i] = realNumbers[i];
    }
  }

  if (toggleZ.on) {
    for (int i = 0; i < fft_array_size; i++) {
      realNumbers[i] = samplesZ[i]*2;
      imaginaryNumbers[i] = 0;
    }
    fix_fft(realNumbers, imaginaryNumbers, fft_log2_size);
    abs_fft(realNumbers, imaginaryNumbers, fft_array_size);
    draw_plot(realNumbers, fft_output_points, Z_COLOUR, 100);
    if (toggleMax.on) {
      for (int i = 0; i < fft_output_points; i++)
        if (realNumbers[i] > fft_peaks[i]) fft_peaks[i] = realNumbers[i];
    }
  }
  if (toggleRef.on) draw_plot(fft_ref, fft_output_points, REF_COLOUR, 100);
  if (toggleMax.on) draw_plot(fft_peaks, fft_output_points, MAX_COLOUR, 100);  
  // Markers use the energy graph's axes, so a head speed of 2900 rpm sits at x = 70 +
  // 2900·700/40000 ≈ 120.8.
  draw_marker(headspeed, "HEAD");
  draw_marker(tailspeed, "TAIL");
  draw_marker(motorspeed, "MOTOR");
}

public void make_demo_vibrations(float v) {
  //Head
  headspeed = 1200 + v*3400; //from 1200rpm to 4600rpm
  // With v=0.5: head 2900 rpm, motor 2900·8.5 = 24650 rpm, tail 24650/4.54 ≈ 5429 rpm.
  motorspeed = headspeed*DEFAULT_GEAR_RATIO;
  tailspeed = motorspeed/DEFAULT_TAIL_RATIO;
  
  // Each axis mixes the same three speeds with its own amplitudes and phase drift rates.
  beginWaveform(samplesX, samplesX.length, sample_period);
  // Frequencies are in Hz (rpm / 60). Phases move with demo_frame, so the traces drift from frame
  // to frame.
  addSineWave(60, headspeed/60,  demo_frame*0.29F);
  addSineWave(30, motorspeed/60, -demo_frame*0.35F);
  addSineWave(40, tailspeed/60,  -demo_frame*0.21F);
  endWaveform();
  beginWaveform(samplesY, samplesY.length, sample_period);
  addSineWave(60, headspeed/60,  demo_frame*0.28F);
  addSineWave(30, motorspeed/60, -demo_frame*0.34F);
  addSineWave(10, tailspeed/60,  -demo_frame*0.20F);
  endWaveform();
  beginWaveform(samplesZ, samplesZ.length, sample_period);
  addSineWave(20, headspeed/60,  demo_frame*0.30F);
  addSineWave(50, motorspeed/60, -demo_frame*0.36F);
  addSineWave(10, tailspeed/60,  -demo_frame*0.22F);
  endWaveform();
  // Advances once per call, that is, once per demo frame.
  demo_frame++;
}

public void plot_vibration_samples() {
  // X runs over sample indices 0 to 255 with ticks every 64; y runs 0 to 250 with ticks every 50.
  draw_axes(70, 580, 700, 150, 0, 0, 255, 250, 64, 50, "Time (n*7.5E-4)", "Amplitude");
  // Points draws dots; otherwise a fill of 0 makes draw_plot draw an unfilled line.
  if (toggleX.on) if (togglePoints.on) { draw_points(samplesX, fft_array_size, X_COLOUR); } else { draw_plot(samplesX, fft_array_size, X_COLOUR, 0); }
  if (toggleY.on) if (togglePoints.on) { draw_points(samplesY, fft_array_size, Y_COLOUR); } else { draw_plot(samplesY, fft_array_size, Y_COLOUR, 0); }
  if (toggleZ.on) if (togglePoints.on) { draw_points(samplesZ, fft_array_size, Z_COLOUR); } else { draw_plot(samplesZ, fft_array_size, Z_COLOUR, 0); }
}
//------------------------------------------------------------------------------------
// Graph
//------------------------------------------------------------------------------------
public void draw_axes(float x, float y, float w, float h, float min_x, float min_y, float max_x, float max_y, float step_x, float step_y, String name_x, String name_y) {
  // Later plotting calls map data values through these stored scales.
  plot_x = x; plot_y = y; plot_w = w; plot_h = h; y_scale = max_y; x_scale = max_x;
  float tmp_x, tmp_y;
  // Counts inner ticks: 40000/5000 = 8, and the exact remainder drops it to 7, so ticks 0..35000
  // come from the loop and 40000 is labelled after it without doubling up.
  int sub_x = (int)(max_x/step_x);  if (max_x%step_x  == 0) sub_x--;
  int sub_y = (int)(max_y/step_y);  if (max_y%step_y  == 0) sub_y--;
  stroke(0); strokeWeight(1.5F);
  line(plot_x, plot_y, plot_x+plot_w, plot_y);
  line(plot_x, plot_y, plot_x, plot_y-plot_h);
  textSize(12);
  fill(0);
  textAlign(CENTER, TOP);
  for (int i = 0; i <= sub_x; i++) {
    // Spacing uses max_x-min_x while labels add min_x, so ticks stay in proportion when min_x is
    // non-zero.
    tmp_x = plot_x + i*step_x*plot_w/(max_x-min_x);
    line(tmp_x, plot_y, tmp_x, plot_y+3);
    draw_formated_number(min_x + i*step_x, tmp_x, plot_y+10);
  }
  draw_formated_number(max_x, plot_x+plot_w, plot_y+10);
  line(plot_x+plot_w, plot_y, plot_x+plot_w, plot_y+3);
  textAlign(RIGHT, CENTER);
  for (int i = 0; i <= sub_y; i++) {
    tmp_y = plot_y - i*step_y*plot_h/(max_y-min_y);
    // Light grid lines for every tick above the baseline; i=0 is the axis itself.
    if (i > 0) { 
      stroke(240);
      line(plot_x, tmp_y, plot_x+plot_w, tmp_y); 
    }
    stroke(0);
    line(plot_x, tmp_y, plot_x-3, tmp_y); draw_formated_number(min_y + i*step_y, plot_x-10, tmp_y);
  }
  draw_formated_number(max_y, plot_x-10, plot_y-plot_h);
  stroke(240);
  line(plot_x, plot_y-plot_h, plot_x+plot_w, plot_y-plot_h);
  stroke(0);
  line(plot_x, plot_y-plot_h, plot_x-3, plot_y-plot_h);
  textSize(14);
  textAlign(CENTER, TOP);
  text(name_x, plot_x+plot_w/2, plot_y+28);
  textSize(14);
  textAlign(CENTER, BOTTOM);
  // The y-axis name is drawn rotated a quarter turn counter-clockwise, centred on the axis.
  pushMatrix();
  translate(plot_x-35, plot_y-plot_h/2);
  rotate(-HALF_PI);
  text(name_y, 0, 0);
  popMatrix();
}

public void draw_plot(int[] data, int points, int colour, int fill) {
  // A non-zero fill is the alpha of a filled area under the curve; 0 draws a plain line.
  if (fill != 0) { 
    fill(colour, fill);
    stroke(colour, 200);
  } else { 
    noFill(); 
    stroke(colour); 
  }
  strokeWeight(1.5F);
  beginShape();
  //Anchor the holes and ends of the fill area
  if (fill != 0) {
    // Starting at the baseline closes the filled area down to the axis; the extra vertex is
    // skipped when the first value already lies on the baseline.
    vertex(plot_x, plot_y);
    if (data[0] != 0) 
      vertex(plot_x, (plot_y-data[0]*plot_h/y_scale));
  }
  for (int i = 0; i < points; i++) { 
    // Points span the full width: 129 bins are 700/128 ≈ 5.47 px apart.
    float px = plot_x+i*plot_w/(points-1);
    // Value scaled by y_scale: a magnitude of 50 with y_scale 100 and height 200 sits 100 px above
    // the baseline.
    float py = (plot_y-data[i]*plot_h/y_scale);
    // curveVertex treats the first and last points as control points only, so the ends are doubled
    // to make the curve reach them.
    if (i == 0 || i == points-1) curveVertex(px, py);
    curveVertex(px, py);
  }
  // Drops back to the baseline at the right edge to close the filled area.
  if (fill != 0) vertex(plot_x+plot_w, plot_y);
  endShape();
}


public void draw_points(int[] data, int points, int colour) {
  fill(colour);
  noStroke();
  for (int i = 0; i < points; i++) { 
    float px = plot_x+i*plot_w/(points-1);
    float py = (plot_y-data[i]*plot_h/y_scale);
    ellipse(px, py, 3, 3);
  }
}

public void draw_marker(float v, String label) {
  strokeWeight(1.0F); stroke(255, 0, 0, 128);
  // Same mapping as the energy x axis: v/x_scale of the plot width.
  float xt = plot_x + v*plot_w/x_scale;
  line(xt, plot_y-1, xt, plot_y-plot_h);
  fill(255, 0, 0, 128); textSize(10); textAlign(CENTER, BOTTOM);
  text(label, xt, plot_y-plot_h);
}

public void draw_formated_number(float v, float x, float y) {
  // Whole values print without decimals (5000.0 as "5000"); others use str, for example 2.5.
  if (v == round(v)) {
    text(round(v), x, y);
  } else {
    text(str(v), x, y);
  }
}

//------------------------------------------------------------------------------------
// Fixed-point integer FFT
//------------------------------------------------------------------------------------

final int N_WAVE = 1024;
final int LOG2_N_WAVE = 10;

/**
 * Read as sine at index t and as cosine at t + N_WAVE/4.
 */
final int Sinewave[] = {
    0, 201, 402, 603, 804, 1005, 1206, 1406,
  1607, 1808, 2009, 2209, 2410, 2610, 2811, 3011,
  3211, 3411, 3611, 3811, 4011, 4210, 4409, 4608,
  4807, 5006, 5205, 5403, 5601, 5799, 5997, 6195,
  6392, 6589, 6786, 6982, 7179, 7375, 7571, 7766,
  7961, 8156, 8351, 8545, 8739, 8932, 9126, 9319,
  9511, 9703, 9895, 10087, 10278, 10469, 10659, 10849,
  11038, 11227, 11416, 11604, 11792, 11980, 12166, 12353,
  12539, 12724, 12909, 13094, 13278, 13462, 13645, 13827,
  14009, 14191, 14372, 14552, 14732, 14911, 15090, 15268,
  15446, 15623, 15799, 15975, 16150, 16325, 16499, 16672,
  16845, 17017, 17189, 17360, 17530, 17699, 17868, 18036,
  18204, 18371, 18537, 18702, 18867, 19031, 19194, 19357,
  19519, 19680, 19840, 20000, 20159, 20317, 20474, 20631,
  20787, 20942, 21096, 21249, 21402, 21554, 21705, 21855,
  22004, 22153, 22301, 22448, 22594, 22739, 22883, 23027,
  23169, 23311, 23452, 23592, 23731, 23869, 24006, 24143,
  24278, 24413, 24546, 24679, 24811, 24942, 25072, 25201,
  25329, 25456, 25582, 25707, 25831, 25954, 26077, 26198,
  26318, 26437, 26556, 26673, 26789, 26905, 27019, 27132,
  27244, 27355, 27466, 27575, 27683, 27790, 27896, 28001,
  28105, 28208, 28309, 28410, 28510, 28608, 28706, 28802,
  28897, 28992, 29085, 29177, 29268, 29358, 29446, 29534,
  29621, 29706, 29790, 29873, 29955, 30036, 30116, 30195,
  30272, 30349, 30424, 30498, 30571, 30643, 30713, 30783,
  30851, 30918, 30984, 31049, 31113, 31175, 31236, 31297,
  31356, 31413, 31470, 31525, 31580, 31633, 31684, 31735,
  31785, 31833, 31880, 31926, 31970, 32014, 32056, 32097,
  32137, 32176, 32213, 32249, 32284, 32318, 32350, 32382,
  32412, 32441, 32468, 32495, 32520, 32544, 32567, 32588,
  32609, 32628, 32646, 32662, 32678, 32692, 32705, 32717,
  32727, 32736, 32744, 32751, 32757, 32761, 32764, 32766,
  32767, 32766, 32764, 32761, 32757, 32751, 32744, 32736,
  32727, 32717, 32705, 32692, 32678, 32662, 32646, 32628,
  32609, 32588, 32567, 32544, 32520, 32495, 32468, 32441,
  32412, 32382, 32350, 32318, 32284, 32249, 32213, 32176,
  32137, 32097, 32056, 32014, 31970, 31926, 31880, 31833,
  31785, 31735, 31684, 31633, 31580, 31525, 31470, 31413,
  31356, 31297, 31236, 31175, 31113, 31049, 30984, 30918,
  30851, 30783, 30713, 30643, 30571, 30498, 30424, 30349,
  30272, 30195, 30116, 30036, 29955, 29873, 29790, 29706,
  29621, 29534, 29446, 29358, 29268, 29177, 29085, 28992,
  28897, 28802, 28706, 28608, 28510, 28410, 28309, 28208,
  28105, 28001, 27896, 27790, 27683, 27575, 27466, 27355,
  27244, 27132, 27019, 26905, 26789, 26673, 26556, 26437,
  26318, 26198, 26077, 25954, 25831, 25707, 25582, 25456,
  25329, 25201, 25072, 24942, 24811, 24679, 24546, 24413,
  24278, 24143, 24006, 23869, 23731, 23592, 23452, 23311,
  23169, 23027, 22883, 22739, 22594, 22448, 22301, 22153,
  22004, 21855, 21705, 21554, 21402, 21249, 21096, 20942,
  20787, 20631, 20474, 20317, 20159, 20000, 19840, 19680,
  19519, 19357, 19194, 19031, 18867, 18702, 18537, 18371,
  18204, 18036, 17868, 17699, 17530, 17360, 17189, 17017,
  16845, 16672, 16499, 16325, 16150, 15975, 15799, 15623,
  15446, 15268, 15090, 14911, 14732, 14552, 14372, 14191,
  14009, 13827, 13645, 13462, 13278, 13094, 12909, 12724,
  12539, 12353, 12166, 11980, 11792, 11604, 11416, 11227,
  11038, 10849, 10659, 10469, 10278, 10087, 9895, 9703,
  9511, 9319, 9126, 8932, 8739, 8545, 8351, 8156,
  7961, 7766, 7571, 7375, 7179, 6982, 6786, 6589,
  6392, 6195, 5997, 5799, 5601, 5403, 5205, 5006,
  4807, 4608, 4409, 4210, 4011, 3811, 3611, 3411,
  3211, 3011, 2811, 2610, 2410, 2209, 2009, 1808,
  1607, 1406, 1206, 1005, 804, 603, 402, 201,
  0, -201, -402, -603, -804, -1005, -1206, -1406, -1607,
 -1808, -2009, -2209, -2410, -2610, -2811, -3011, -3211,
 -3411, -3611, -3811, -4011, -4210, -4409, -4608, -4807,
 -5006, -5205, -5403, -5601, -5799, -5997, -6195, -6392,
 -6589, -6786, -6982, -7179, -7375, -7571, -7766, -7961,
 -8156, -8351, -8545, -8739, -8932, -9126, -9319, -9511,
 -9703, -9895, -10087, -10278, -10469, -10659, -10849, -11038,
 -11227, -11416, -11604, -11792, -11980, -12166, -12353, -12539,
 -12724, -12909, -13094, -13278, -13462, -13645, -13827, -14009,
 -14191, -14372, -14552, -14732, -14911, -15090, -15268, -15446,
 -15623, -15799, -15975, -16150, -16325, -16499, -16672, -16845,
 -17017, -17189, -17360, -17530, -17699, -17868, -18036, -18204,
 -18371, -18537, -18702, -18867, -19031, -19194, -19357, -19519,
 -19680, -19840, -20000, -20159, -20317, -20474, -20631, -20787,
 -20942, -21096, -21249, -21402, -21554, -21705, -21855, -22004,
 -22153, -22301, -22448, -22594, -22739, -22883, -23027, -23169,
 -23311, -23452, -23592, -23731, -23869, -24006, -24143, -24278,
 -24413, -24546, -24679, -24811, -24942, -25072, -25201, -25329,
 -25456, -25582, -25707, -25831, -25954, -26077, -26198, -26318,
 -26437, -26556, -26673, -26789, -26905, -27019, -27132, -27244,
 -27355, -27466, -27575, -27683, -27790, -27896, -28001, -28105,
 -28208, -28309, -28410, -28510, -28608, -28706, -28802, -28897,
 -28992, -29085, -29177, -29268, -29358, -29446, -29534, -29621,
 -29706, -29790, -29873, -29955, -30036, -30116, -30195, -30272,
 -30349, -30424, -30498, -30571, -30643, -30713, -30783, -30851,
 -30918, -30984, -31049, -31113, -31175, -31236, -31297, -31356,
 -31413, -31470, -31525, -31580, -31633, -31684, -31735, -31785,
 -31833, -31880, -31926, -31970, -32014, -32056, -32097, -32137,
 -32176, -32213, -32249, -32284, -32318, -32350, -32382, -32412,
 -32441, -32468, -32495, -32520, -32544, -32567, -32588, -32609,
 -32628, -32646, -32662, -32678, -32692, -32705, -32717, -32727,
 -32736, -32744, -32751, -32757, -32761, -32764, -32766,
};

/**
 * ARGB colours with full alpha, shared by the plots and widgets.
 */
final int X_COLOUR      = 0xFFFF0D00;
final int Y_COLOUR      = 0xFF14A8ED;
final int Z_COLOUR      = 0xFF00AD4D;
final int MAX_COLOUR    = 0xFFC8D71F;
final int REF_COLOUR    = 0xFFADADAD;
final int POINTS_COLOUR = 0xFF83E3FF;
final int NORMAL_FILL   = 0xFFE1E1E1;
final int NORMAL_STROKE = 0xFFADADAD;
final int FOCUSED_FILL  = 0xFFE5F1FB;
final int FOCUSED_STROKE= 0xFF0078D7;
final int PRESSED_FILL  = 0xFFCCE4F7;
final int PRESSED_STROKE= 0xFF005499;

/**
 * Transforms 2^m complex points in place with a radix-2 butterfly after a bit-reversal reorder;
 * the parameter m is reused as a loop counter once n is computed. Each butterfly output is halved,
 * which keeps values from growing across the stages.
 */
public void fix_fft(int real[], int imag[], int m) {
    //bitreversal of the input data arrays
    int mr = 0, j, k, temp;
    int n = 1 << m;
    int i, qr, qi;           //halved values of the upper butterfly input
    int ti, tr, wr, wi;    //temps of imaginary and real relay
    int c;
    int b;

    int nn = n - 1;
    // For n=8 the loop traces mr as 4, 2, 6, ...: index 1 swaps with 4, and index 3 (011) with 6
    // (110).
    for(m = 1; m <= nn; ++m) {
        // reverse m and put result in mr
        j = n;
        do
            j >>= 1;
        while(mr + j > nn);
        mr = (mr & (j - 1)) + j;
        
        // Swapping only when mr > m moves each pair once and leaves self-reversed indices alone.
        if(mr <= m)
            continue;

        // swap real part
        tr = real[m];
        real[m] = real[mr];
        real[mr] = tr;

        // swap imag part
        ti = imag[m];
        imag[m] = imag[mr];
        imag[mr] = ti;
    }
    /* Do the FFT itself */
    int shift = LOG2_N_WAVE - 1;   // sine table step, halved on every stage
    
    // Stages with k = 1, 2, 4, ..., n/2; m_k is the spacing of butterfly groups.
    for(k = 1; k < n; k <<= 1) {
    int m_k = k << 1;
        for(m = 0; m < k; ++m) {
            // shift equals 9 - log2(k), so temp = m·512/k, the angle m/(2k) of a turn; for k=2 and
            // m=1 it gives 256, a quarter turn.
            temp = m << shift;
            // cosine is read a quarter wave ahead of the sine
            j = temp + N_WAVE/4;

            wr = Sinewave[j];   //cos
            // The negated sine gives the forward-direction twiddle.
            wi = 0 - Sinewave[temp];  //sin

            wr >>= 1;       //arithmetic but shift right by 1 divid with 2
            wi >>= 1;

            // Pairs i and i+k; the group of m shares one twiddle.
            for(i = m; i < n; i += m_k) {       // butterfly
                j = i + k;

                // These two products form the real part of the twiddle times element j: wr·re -
                // wi·im, each rounded.
                c = wr * real[j];
                c = c >> 14;
                // b is the dropped low bit, so tr ends up as c / 2 rounded.
                b = c & 1;
                tr = c >> 1;
                tr = tr + b;

                c = wi * imag[j];
                c = c >> 14;
                b = c & 1;
                tr = tr - ((c >> 1) + b);

                // Imaginary part: wr·im + wi·re, rounded the same way.
                c = wr * imag[j];
                c = c >> 14;
                b = c & 1;
                ti = c >> 1;
                ti = ti + b;

                c = wi * real[j];
                c = c >> 14;
                b = c & 1;
                ti = ti + (c >> 1) + b;

                qr = real[i];
                qi = imag[i];
                // Halving the upper input matches the scaling of the product term, so both outputs
                // keep the same scale.
                qr >>= 1;
                qi >>= 1;

                real[j] = qr - tr;
                imag[j] = qi - ti;

                real[i] = qr + tr;
                imag[i] = qi + ti;
            }

        }

        // Each following stage has twice as many twiddles, so the table step halves.
        --shift;
    }
}

/**
 * Replaces each real value with the magnitude of its bin; size is the element count. The sum of
 * squares is an int, so each part must stay below about 32768 in magnitude.
 */
public void abs_fft(int realNumbers[], int imaginaryNumbers[], int size) {
  //abs
  for(int k = 0; k < size; k++) {
    // For example 3 and 4 give 25, and the magnitude becomes 5; the square root is truncated to an
    // int.
    int w = realNumbers[k]*realNumbers[k] + imaginaryNumbers[k]*imaginaryNumbers[k];
    realNumbers[k] = (int) sqrt( w );
  }
}

/**
 * Subtracts the integer mean and then triples each sample. Java integer division truncates toward
 * zero, so a sum of -7 over 2 samples gives a mean of -3; a size of zero throws
 * ArithmeticException.
 */
public void remove_offset(int samples[], int size) {
  int i;
  int sum = 0;
  for (i = 0; i < size; i++) {
    sum = sum + samples[i];
  }
  int mean = sum/size;
  for (i = 0; i < size; i++) {
    samples[i] = samples[i] - mean;
  }
  for (i = 0; i < size; i++) {
    samples[i] = samples[i]*3;
  }

}

//------------------------------------------------------------------------------------
// Mouse interactive clickable widgets
//------------------------------------------------------------------------------------

public class Button {
  /**
   * Position and size in window pixels; glow is drawn as a thick pressed-colour border.
   */
  float x, y, width, height;
  String label;
  boolean mouseIsOver, buttonIsPressed, click_pending, unclick_pending, glow;
  
  Button(float xPos, float yPos, float w, float h, String label) {
    x=xPos; y=yPos;
    width=w; height=h;
    this.label = label;
    mouseIsOver = buttonIsPressed = click_pending = unclick_pending = glow = false;
    Interactive.add(this);
  }
  
  /**
   * One-shot: returns true once per press and clears the flag.
   */
  public boolean clicked() {
    if (click_pending) {
      click_pending = false;
      return true;
    } else {
      return false;
    }
  }
  /**
   * One-shot like clicked; draw relies on this, so each release runs its action once.
   */
  public boolean unclicked() {
    if (unclick_pending) {
      unclick_pending = false;
      return true;
    } else {
      return false;
    }
  }
  
  public void mousePressed() {
    click_pending = true;
    buttonIsPressed = true;
  }
  
  /**
   * Hover is cleared too, so the button redraws in its normal style after a release.
   */
  public void mouseReleased() {
    unclick_pending = true;
    buttonIsPressed = false;
    mouseIsOver = false;
  }

  public void mouseExited(float mx, float my) {
    mouseIsOver = false;
  }
  
  public void mouseEntered(float mx, float my) {
    mouseIsOver = true;
  }
    
  /**
   * Style priority is pressed, then hovered, then normal; glow then overrides only the border.
   */
  public void draw() {
    strokeWeight(1);
    if (buttonIsPressed) {
      stroke(PRESSED_STROKE);
      fill(PRESSED_FILL);
    } else if (mouseIsOver) {
      stroke(FOCUSED_STROKE);
      fill(FOCUSED_FILL);
    } else {
      stroke(NORMAL_STROKE);
      fill(NORMAL_FILL);
    }
    if (glow) { 
      strokeWeight(2);
      stroke(PRESSED_STROKE);
    }
    rect(x, y, width, height);
    textAlign(CENTER, CENTER);
    fill(0);
    textSize(11);
    text(label, x+width/2.0F, y+height*0.45F);
  }
}


public class Slider {
  /**
   * valueX is the knob's left edge in pixels; value is its position mapped to 0..1.
   */
  float x, y, width, height, valueX, value;
  boolean mouseIsOver, buttonIsPressed;
  
  Slider(float xPos, float yPos, float w, float h) {
    x=xPos; y=yPos;
    width=w; height=h;
    valueX=xPos;
    mouseIsOver = buttonIsPressed = false;
    Interactive.add(this);
  }
  
  public void update(float mx, float my) {
    // Centres the knob on the pointer and clamps it to the track: with x=70, width 700 and height
    // 18, mx=430 gives valueX 421 and value (421-70)/682 ≈ 0.515.
    valueX = mx-height/2;
    if (valueX < x) {
      valueX = x;
    }
    if (valueX > width-height+x) {
      valueX = width-height+x;
    }
    value = map(valueX-x, 0, width-height, 0, 1);
  }
  
  public void mouseDragged(float mx, float my) {
    update(mx, my);
  }
  
  public void mousePressed(float mx, float my) {
    buttonIsPressed = true;
    update(mx, my);
  }
  
  public void mouseReleased() {
    buttonIsPressed = false;
  }

  public void mouseExited(float mx, float my) {
    mouseIsOver = false;
  }
  
  public void mouseEntered(float mx, float my) {
    mouseIsOver = true;
  }
    
  public void draw() {
    strokeWeight(1);
    stroke(NORMAL_STROKE);
    fill(NORMAL_FILL);
    rect(x, y+height/2-1, width, 2);
    if (buttonIsPressed) {
      stroke(PRESSED_STROKE);
      fill(PRESSED_FILL);
    } else if (mouseIsOver) {
      stroke(FOCUSED_STROKE);
      fill(FOCUSED_FILL);
    } else {
      stroke(NORMAL_STROKE);
      fill(NORMAL_FILL);
    }
    // The knob is a circle of diameter height, centred half a height right of valueX.
    ellipse(valueX+height/2, y+height/2, height, height);
  }
}


public class Toggle {
  float x, y, width, height;
  String label;
  boolean on, click_pending, unclick_pending, mouseIsOver;
  int colour;
  
  Toggle(float xPos, float yPos, float w, float h, boolean state, String label, int colourValue) {
    x=xPos; y=yPos;
    width=w; height=h;
    this.label = label;
    this.colour = colourValue;
    on = state;
    mouseIsOver = click_pending = unclick_pending = false;
    Interactive.add(this);
  }
  
  public void mousePressed() {
    // Each press flips the state; release does nothing.
    on = (on) ? false : true;
  }

  public void mouseReleased() {
  }

  public void mouseExited(float mx, float my) {
    mouseIsOver = false;
  }
  
  public void mouseEntered(float mx, float my) {
    mouseIsOver = true;
  }
    
  public void draw() {

    if (on) {
      fill(colour);  
      if (mouseIsOver) { stroke(FOCUSED_STROKE); } else { stroke(NORMAL_STROKE); }
      // On toggles use a corner radius equal to the height, off ones height-1.
      rect(x, y, width, height-1, height);
    } else {
      if (mouseIsOver) { fill(FOCUSED_FILL); stroke(FOCUSED_STROKE); } else { fill(255); stroke(NORMAL_STROKE); }
      rect(x, y, width, height-1, height-1);
    } 
    
    fill(0);
    textSize(11);
    textAlign(CENTER, CENTER);
    text(label, x+width/2.0F, y+height*0.43F);
  }

}


//------------------------------------------------------------------------------------
// Sinewave generator
//------------------------------------------------------------------------------------
int[] _waveform_array;
int _array_size;
float _sample_period;
int waves_added; //count

public void beginWaveform(int[] waveform_array, int array_size, float sample_period) { 
  _waveform_array = waveform_array;
  _array_size = array_size;
  _sample_period = sample_period;
  for (int i = 0; i < _array_size; i++) _waveform_array[i] = 0;
  waves_added = 0;
}

public void endWaveform() {
  //end waveform
}


public void addSineWave(int amplitude, float freq, float phase) {
  //add wave
  float pi_per_second = freq * TWO_PI;
  float pi_per_sample = pi_per_second * _sample_period;
  // The compound += narrows the float sum to int on every addition, truncating toward zero. At
  // 2900 rpm (48.33 Hz) the step is about 0.228 rad per sample, roughly 27.6 samples per cycle and
  // 9.3 cycles in 256 samples.
  for (int i = 0; i < _array_size; i++)  _waveform_array[i] += sin((pi_per_sample * i) + phase)*amplitude;
  waves_added++;
}
//------------------------------------------------------------------------------------
  public void settings() {  size(810, 400); smooth(); }
  static public void main(String[] passedArgs) {
    // PApplet.main needs the sketch class name first; any command-line arguments follow it.
    String[] appletArgs = new String[] { "vibration_analisys_tool" };
    if (passedArgs != null) { PApplet.main(concat(appletArgs, passedArgs)); }
    else { PApplet.main(appletArgs); }
  }
}
