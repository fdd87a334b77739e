/*
 * Drives the GeoJSON feature transform dialogs and the shared GeoJSON format controls through SWT,
 * with no user at the screen. Each dialog test builds a fresh parent shell and opens the dialog
 * through GeoJsonFeatureExample.dialog. It queues its widget actions with asyncExec, so they run
 * once the dialog's event loop is dispatching. Widgets are found by type and index through a
 * recursive search, which ties the tests to the order in which the dialogs create their controls.
 * The last test checks GeoJsonFormatControls alone, loading a VectorReaderMeta and saving into a
 * VectorWriterMeta.
 */
package ch.so.agi.hop.vector.transforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.hop.core.HopEnvironment;
import org.apache.hop.ui.core.widget.TextVar;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeoJsonFeatureDialogTest {
  /**
   * One INTEGER mapping at pointer /n. It is accepted by both dialogs and by the format controls.
   */
  static final String MAPPING = "[{\"pointer\":\"/n\",\"field\":\"n\",\"type\":\"INTEGER\"}]";
  /**
   * Shared by all tests and set once in init; every shell and timer below runs on it.
   */
  static Display display;

  @BeforeAll
  static void init() throws Exception {
    // Hop is initialised before any Display or dialog is made, so the dialogs find the environment
    // they need.
    HopEnvironment.init();
    display = Display.getDefault();
  }

  /**
   * Searches depth-first in child order, so list indexes follow the order in which the controls
   * were created. A control that matches the type is collected without its own children being
   * searched, and every other Composite is searched recursively.
   */
  static <T> List<T> find(Composite parent, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Control child : parent.getChildren())
      if (type.isInstance(child)) found.add(type.cast(child));
      else if (child instanceof Composite composite) found.addAll(find(composite, type));
    return found;
  }

  /**
   * Fires Selection on the first button whose text equals the label, running its listeners as a
   * click would. If no button has that text it does nothing, so a renamed button makes a later
   * assertion fail instead.
   */
  static void press(Shell shell, String label) {
    for (Button button : find(shell, Button.class))
      if (button.getText().equals(label)) {
        button.notifyListeners(SWT.Selection, new Event());
        return;
      }
  }

  /** Opens the transform's dialog and runs the actions in it once it is shown. */
  static String open(GeoJsonFeatureMeta<?, ?> meta, Consumer<Shell> actions) throws Exception {
    // A new parent for each call, so shells left over from an earlier test are never picked as the
    // dialog.
    Shell parent = new Shell(display);
    // The action is queued before the dialog opens and runs from the dialog's own event loop. By
    // then the dialog is the parent's first child shell.
    display.asyncExec(() -> actions.accept(parent.getShells()[0]));
    try {
      // Blocks until the dialog closes and returns its result, which is the transform name after
      // OK. The finally still disposes the parent if the dialog throws.
      return GeoJsonFeatureExample.dialog(parent, meta);
    } finally {
      parent.dispose();
    }
  }

  @Test
  void okAppliesTheEditedSettings() throws Exception {
    for (GeoJsonFeatureMeta<?, ?> meta :
        List.of(new GeoJsonFeatureDecoderMeta(), new GeoJsonFeatureEncoderMeta())) {
      String name =
          open(
              meta,
              shell -> {
                List<TextVar> texts = find(shell, TextVar.class);
                // The first field is the decoder's input or the encoder's output.
                texts.get(0).setText("json_in");
                // The last TextVar is the mappings field in both dialogs.
                texts.get(texts.size() - 1).setText(MAPPING);
                // The first Combo is taken as the profile selector.
                find(shell, Combo.class).get(0).setText("JSONFG10");
                // Only the encoder has its first button ticked. The drop-Z assertion below
                // therefore expects true for the encoder and the false default for the decoder.
                if (!meta.decoder()) find(shell, Button.class).get(0).setSelection(true);
                press(shell, "OK");
              });
      assertEquals(meta.decoder() ? "decoder" : "encoder", name);
      // The text typed into the first field must land in the decoder's input field or the
      // encoder's output field.
      assertEquals("json_in", meta.decoder() ? meta.getInputField() : meta.getOutputField());
      assertEquals(
          List.of("JSONFG10", MAPPING), List.of(meta.getProfile(), meta.getMappingsJson()));
      assertEquals(!meta.decoder(), meta.isDropZ());
    }
  }

  @Test
  void invalidMappingsShowTheErrorAndCancelReturnsNull() throws Exception {
    for (String mappings :
        new String[] {"[{\"pointer\":\"/n\",\"field\":\"n\",\"type\":\"TEXT\"}]", "[{}]"}) {
      GeoJsonFeatureEncoderMeta meta = new GeoJsonFeatureEncoderMeta();
      List<String> shown = new ArrayList<>();
      String name =
          open(
              meta,
              shell -> {
                // Index 6 is taken as the encoder dialog's mappings field.
                find(shell, TextVar.class).get(6).setText(mappings);
                // The error box runs its own event loop; this timer runs inside it and closes it.
                display.timerExec(
                    500,
                    () -> {
                      if (Arrays.toString(Thread.currentThread().getStackTrace())
                          .contains("MessageBox.open")) shown.add(mappings);
                      for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
                        Event key = new Event();
                        key.type = type;
                        key.keyCode = SWT.ESC;
                        display.post(key);
                      }
                    });
                press(shell, "OK");
                // The rejected mappings keep the dialog open, so only Cancel closes it.
                assertFalse(shell.isDisposed());
                press(shell, "Cancel");
              });
      // Cancel gives null, and the meta keeps its "[]" default, so nothing was applied. shown
      // holding exactly the mappings proves the error box opened once.
      assertNull(name);
      assertEquals(List.of(mappings), shown);
      assertEquals("[]", meta.getMappingsJson());
    }
  }

  @Test
  void formatControlsLoadTheReaderAndSaveTheWriter() {
    Shell shell = new Shell(display);
    GeoJsonFormatControls controls =
        new GeoJsonFormatControls(shell, GeoJsonFeatureExample.VARIABLES);
    VectorReaderMeta reader = new VectorReaderMeta();
    // These values differ from the writer's defaults, so the assertions below show they passed
    // through the controls.
    reader.setGeoJsonProfile("LEGACY2008");
    reader.setGeoJsonMappings(MAPPING);
    reader.setGeoJsonDropM(true);
    controls.load(reader);
    List<Button> checks = find(controls, Button.class);
    // Every check button of the controls is disabled once this reader is loaded.
    for (Button check : checks) assertFalse(check.isEnabled());
    VectorWriterMeta writer = new VectorWriterMeta();
    controls.save(writer);
    // The loaded LEGACY2008 replaces the writer's RFC7946 default, while the fallback keeps the
    // default both classes share.
    assertEquals(
        List.of("LEGACY2008", "geometry_wgs84", MAPPING),
        List.of(
            writer.getGeoJsonProfile(),
            writer.getGeoJsonFallbackField(),
            writer.getGeoJsonMappings()));
    assertEquals(
        List.of(false, true, false),
        List.of(writer.isGeoJsonDropZ(), writer.isGeoJsonDropM(), writer.isGeoJsonEmptyToNull()));
    // The second check button shows the drop-M flag set on the reader.
    assertTrue(checks.get(1).getSelection());
    shell.dispose();
  }
}
