/*
 * Opens a native PNG file dialog on the AWT event thread and hands the outcome back through a
 * one-slot result. begin schedules the dialog, show runs it and publishes a Pick under the class
 * lock, and poll takes and clears that Pick. While a dialog is open or a result is unread, begin
 * refuses, so callers must keep polling after it succeeds.
 */
package unnamed;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.util.Locale;

public final class VeilDesktopSkinPicker {
  /**
   * A set file means a choice was made, a set error means failure, and both null means cancelled.
   */
  public static final class Pick { public final File file; public final String error;
    private Pick(File file,String error){this.file=file;this.error=error;} }

  /**
   * Later dialogs start in the folder of the last chosen file; only show touches it, on the event
   * thread.
   */
  private static File lastDirectory;
  private static boolean open;
  private static Pick result;
  private VeilDesktopSkinPicker(){}

  public static synchronized boolean begin(Component owner) {
    // Returns false, changing nothing, in both busy cases.
    if (open || result != null) return false;
    open = true;
    try { EventQueue.invokeLater(() -> show(owner)); }
    /* If the dialog cannot be scheduled, report the error instead of leaving the picker open. */
    catch (RuntimeException | AWTError e) {
      // The scheduling error becomes the pending result, so begin still returns true and the next
      // poll reports it.
      result = new Pick(null, "Не удалось открыть выбор PNG: " + e.getClass().getSimpleName());
      open = false;
    }
    return true;
  }

  public static synchronized Pick poll() {
    Pick p = result;
    result = null;
    return p;
  }

  /**
   * Walks up the parents to the first Frame to own the dialog, giving null when there is none.
   */
  private static Frame gameFrame(Component owner) {
    for (Component c = owner; c != null; c = c.getParent()) {
      if (c instanceof Frame) return (Frame)c;
    }
    return null;
  }

  private static void show(Component owner) {
    FileDialog dialog = null;
    // Kept when the dialog is dismissed: no file, no error.
    Pick picked = new Pick(null, null);
    try {
      dialog = new FileDialog(gameFrame(owner), "Выбрать PNG-скин", FileDialog.LOAD);
      dialog.setMultipleMode(false);
      dialog.setFilenameFilter((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"));
      if (lastDirectory != null) dialog.setDirectory(lastDirectory.getAbsolutePath());
      dialog.setAlwaysOnTop(true);
      // A LOAD FileDialog is modal, so this call blocks until the dialog closes.
      dialog.setVisible(true);
      String file = dialog.getFile();
      if (file != null) {
        File selected = new File(dialog.getDirectory(), file);
        lastDirectory = selected.getParentFile();
        picked = new Pick(selected, null);
      }
    } catch (RuntimeException | AWTError e) {
      // The exception class name stands in when there is no message.
      String message = e.getMessage();
      picked = new Pick(null, "Не удалось открыть выбор PNG: "
          + (message == null ? e.getClass().getSimpleName() : message));
    } finally {
      try {
        if (dialog != null) dialog.dispose();
      } finally {
        // Taking the class lock pairs with begin and poll. The nested finally publishes the result
        // even if dispose throws.
        synchronized (VeilDesktopSkinPicker.class) {
          result = picked;
          open = false;
        }
      }
    }
  }
}
