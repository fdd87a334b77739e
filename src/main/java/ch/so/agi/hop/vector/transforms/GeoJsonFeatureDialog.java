/*
 * Builds a modal SWT form for either transform and picks its controls by the metadata's decoder
 * flag: the decoder gets a feature input field, while the encoder gets an output field plus drop
 * Z, drop M and empty-to-null checkboxes. On OK the form values go into a clone of the metadata,
 * which is validated by building its options and error mode. Only if that succeeds are the
 * settings copied onto the real metadata, which is then marked changed. open blocks in the SWT
 * event loop until the shell is disposed, then returns the new transform name, or null on cancel
 * or window close.
 */
package ch.so.agi.hop.vector.transforms;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hop.core.variables.IVariables;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.ui.core.widget.TextVar;
import org.apache.hop.ui.pipeline.transform.BaseTransformDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public abstract class GeoJsonFeatureDialog extends BaseTransformDialog {
  /**
   * Metadata being edited; it changes only through copySettings, after the draft has validated.
   */
  private final GeoJsonFeatureMeta<?, ?> input;

  protected GeoJsonFeatureDialog(
      Shell parent, IVariables variables, GeoJsonFeatureMeta<?, ?> meta, PipelineMeta pipeline) {
    super(parent, variables, meta, pipeline);
    input = meta;
  }

  @Override
  public String open() {
    shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE);
    shell.setText("GeoJSON Feature " + (input.decoder() ? "Decoder" : "Encoder"));
    shell.setLayout(new GridLayout(2, false));
    new Label(shell, SWT.NONE).setText("Transform name");
    Text name = new Text(shell, SWT.BORDER);
    name.setText(transformName);
    fill(name);
    // Keyed by role. A disabled field adds no entry, so the decoder has no "output" key and the
    // encoder no "input" key; the OK handler must read only the keys its mode created.
    Map<String, TextVar> fields = new LinkedHashMap<>();
    field(fields, "input", "Feature JSON input field", input.getInputField(), input.decoder());
    field(
        fields, "output", "Feature JSON output field", input.getOutputField(), !input.decoder());
    new Label(shell, SWT.NONE).setText("Format profile");
    Combo profile = new Combo(shell, SWT.READ_ONLY);
    profile.setItems("AUTO", "RFC7946", "LEGACY2008", "JSONFG10");
    profile.setText(input.getProfile());
    fill(profile);
    field(fields, "geometry", "Native Geometry field", input.getGeometryField(), true);
    field(
        fields,
        "fallback",
        input.decoder() ? "WGS84 fallback output field" : "WGS84 fallback field (blank disables)",
        input.getFallbackField(),
        true);
    field(fields, "properties", "Properties JSON field", input.getPropertiesField(), true);
    field(fields, "id", "Feature ID JSON field", input.getIdField(), true);
    field(fields, "context", "Context JSON field", input.getContextField(), true);
    new Label(shell, SWT.NONE).setText("Property mappings (JSON)");
    TextVar mappings =
        new TextVar(variables, shell, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
    mappings.setText(input.getMappingsJson());
    GridData mappingLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
    mappingLayout.heightHint = 100;
    mappings.setLayoutData(mappingLayout);
    new Label(shell, SWT.NONE).setText("On data error");
    Combo errors = new Combo(shell, SWT.READ_ONLY);
    errors.setItems("FAIL", "RETURN_NULL", "ROUTE_TO_ERROR");
    errors.setText(input.getOnDataError());
    fill(errors);
    // These stay null for the decoder. The OK handler touches them only under the same !decoder
    // test, so the two conditions must stay in step.
    Button dropZ = input.decoder() ? null : check("Explicitly drop Z", input.isDropZ());
    Button dropM = input.decoder() ? null : check("Explicitly drop M", input.isDropM());
    Button empty =
        input.decoder()
            ? null
            : check("Explicitly replace unrepresentable EMPTY with null", input.isEmptyToNull());
    new Label(shell, SWT.WRAP)
        .setText("No automatic reprojection. Use Geometry Reproject before encoding.");
    // The empty label fills the first grid column so that OK sits in the second; Cancel then wraps
    // to the next row.
    new Label(shell, SWT.NONE);
    Button ok = new Button(shell, SWT.PUSH);
    ok.setText("OK");
    Button cancel = new Button(shell, SWT.PUSH);
    cancel.setText("Cancel");
    ok.addListener(
        SWT.Selection,
        e -> {
          try {
            // Edits go to a clone, so a rejected configuration leaves the real metadata untouched.
            GeoJsonFeatureMeta<?, ?> draft = (GeoJsonFeatureMeta<?, ?>) input.clone();
            if (input.decoder()) draft.setInputField(fields.get("input").getText());
            else draft.setOutputField(fields.get("output").getText());
            draft.setProfile(profile.getText());
            draft.setGeometryField(fields.get("geometry").getText());
            draft.setFallbackField(fields.get("fallback").getText());
            draft.setPropertiesField(fields.get("properties").getText());
            draft.setIdField(fields.get("id").getText());
            draft.setContextField(fields.get("context").getText());
            draft.setMappingsJson(mappings.getText());
            draft.setOnDataError(errors.getText());
            if (!input.decoder()) {
              draft.setDropZ(dropZ.getSelection());
              draft.setDropM(dropM.getSelection());
              draft.setEmptyToNull(empty.getSelection());
            }
            // Validate the edited settings before applying them
            draft.options(variables);
            draft.errorMode();
            // copySettings copies every setting, including the hidden input or output field, which
            // the clone carried over unchanged.
            copySettings(draft, input);
            input.setChanged();
            transformName = name.getText();
            shell.dispose();
          } catch (Exception ex) {
            // The shell stays open, so the user can correct the values and press OK again.
            MessageBox message = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            message.setText("Invalid GeoJSON settings");
            // Some exceptions carry no message; toString then at least shows the exception type.
            message.setMessage(ex.getMessage() == null ? ex.toString() : ex.getMessage());
            message.open();
          }
        });
    cancel.addListener(
        SWT.Selection,
        e -> {
          // A null name tells the caller the edit was cancelled, and the metadata was never
          // touched.
          transformName = null;
          shell.dispose();
        });
    // Only the window's close control sends Close. The OK handler's dispose does not, so the name
    // it set survives.
    shell.addListener(SWT.Close, e -> transformName = null);
    shell.setDefaultButton(ok);
    shell.setSize(800, 780);
    Display display = shell.getDisplay();
    shell.open();
    while (!shell.isDisposed()) if (!display.readAndDispatch() && !shell.isDisposed()) display.sleep();
    return transformName;
  }

  /**
   * Adds a label and a variable-aware text row only when enabled; a disabled field creates no
   * widgets and no map entry.
   */
  private void field(
      Map<String, TextVar> fields, String key, String label, String value, boolean enabled) {
    if (!enabled) return;
    new Label(shell, SWT.NONE).setText(label);
    TextVar text = new TextVar(variables, shell, SWT.BORDER);
    text.setText(value);
    fill(text);
    fields.put(key, text);
  }

  /**
   * The blank label takes the first grid column, which keeps the checkbox in the second column
   * beside the text inputs.
   */
  private Button check(String label, boolean value) {
    new Label(shell, SWT.NONE);
    Button b = new Button(shell, SWT.CHECK);
    b.setText(label);
    b.setSelection(value);
    return b;
  }

  /**
   * Stretches the control across its column horizontally without growing it vertically.
   */
  private static void fill(final Control control) {
    control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
  }

  /**
   * Copies all thirteen settings through getters and setters. The transform name is not part of
   * these settings and is handled in open.
   */
  static void copySettings(GeoJsonFeatureMeta<?, ?> source, GeoJsonFeatureMeta<?, ?> target) {
    target.setInputField(source.getInputField());
    target.setOutputField(source.getOutputField());
    target.setProfile(source.getProfile());
    target.setGeometryField(source.getGeometryField());
    target.setFallbackField(source.getFallbackField());
    target.setPropertiesField(source.getPropertiesField());
    target.setIdField(source.getIdField());
    target.setContextField(source.getContextField());
    target.setMappingsJson(source.getMappingsJson());
    target.setOnDataError(source.getOnDataError());
    target.setDropZ(source.isDropZ());
    target.setDropM(source.isDropM());
    target.setEmptyToNull(source.isEmptyToNull());
  }
}
