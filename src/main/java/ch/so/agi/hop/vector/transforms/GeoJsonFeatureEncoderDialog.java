/*
 * Settings dialog for the encoder. The shared GeoJsonFeatureDialog adds the output field and the
 * drop and empty checkboxes because this metadata reports encoder mode.
 */
package ch.so.agi.hop.vector.transforms;

import org.apache.hop.core.variables.IVariables;
import org.apache.hop.pipeline.PipelineMeta;
import org.eclipse.swt.widgets.Shell;

public class GeoJsonFeatureEncoderDialog extends GeoJsonFeatureDialog {
  public GeoJsonFeatureEncoderDialog(
      Shell parent, IVariables variables, GeoJsonFeatureEncoderMeta meta, PipelineMeta pipeline) {
    super(parent, variables, meta, pipeline);
  }
}
