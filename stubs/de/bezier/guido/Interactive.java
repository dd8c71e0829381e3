/*
 * Stand-in for the Guido widget library (de.bezier.guido), which no package registry serves.
 * It holds only what the sketch calls, make(PApplet) and add(Object), written from those callers:
 * it hands the sketch's mouse events to the widgets, found by their x, y, width and height fields,
 * and draws the widgets after the sketch's own draw().
 */
package de.bezier.guido;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class Interactive {
  private static Interactive manager;

  private final List<Object> widgets = new ArrayList<>();
  private final Set<Object> hovered = new HashSet<>();
  private Object pressed;

  public static Interactive make(PApplet sketch) {
    manager = new Interactive();
    sketch.registerMethod("mouseEvent", manager);
    sketch.registerMethod("draw", manager);
    return manager;
  }

  public static void add(Object widget) {
    manager.widgets.add(widget);
  }

  public void mouseEvent(MouseEvent event) {
    float mx = event.getX(), my = event.getY();
    switch (event.getAction()) {
      case MouseEvent.PRESS:
        for (Object widget : widgets) {
          if (contains(widget, mx, my)) {
            pressed = widget;
            if (!call(widget, "mousePressed")) call(widget, "mousePressed", mx, my);
            break;
          }
        }
        break;
      case MouseEvent.DRAG:
        if (pressed != null) call(pressed, "mouseDragged", mx, my);
        break;
      case MouseEvent.RELEASE:
        if (pressed != null) call(pressed, "mouseReleased");
        pressed = null;
        break;
      case MouseEvent.MOVE:
        for (Object widget : widgets) {
          boolean inside = contains(widget, mx, my);
          if (inside && hovered.add(widget)) call(widget, "mouseEntered", mx, my);
          if (!inside && hovered.remove(widget)) call(widget, "mouseExited", mx, my);
        }
        break;
    }
  }

  public void draw() {
    for (Object widget : widgets) call(widget, "draw");
  }

  private static boolean contains(Object widget, float mx, float my) {
    float x = field(widget, "x"), y = field(widget, "y");
    return mx >= x && mx <= x + field(widget, "width") && my >= y && my <= y + field(widget, "height");
  }

  private static float field(Object widget, String name) {
    try {
      Field field = widget.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.getFloat(widget);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** Calls the widget's public method of that name taking these floats; false where it has none. */
  private static boolean call(Object widget, String name, float... args) {
    Class<?>[] types = new Class<?>[args.length];
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; i++) { types[i] = float.class; values[i] = args[i]; }
    try {
      widget.getClass().getMethod(name, types).invoke(widget, values);
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
