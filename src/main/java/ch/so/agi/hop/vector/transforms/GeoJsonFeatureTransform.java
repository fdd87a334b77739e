/*
 * Abstract base Hop transform that either decodes a GeoJSON Feature string field into extra
 * columns appended to the row, or encodes the whole input row into one GeoJSON Feature value
 * appended at the end, as chosen by meta.decoder(). init() checks the configuration before any
 * rows arrive. On the first row, configure() rebuilds the options and codec and derives the output
 * layout (inputSize, inputIndex, outputMeta) from the real input row meta. processRow depends on
 * that layout and handles data errors according to errorMode.
 */
package ch.so.agi.hop.vector.transforms;

import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureCodec;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureRows;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFieldException;

import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;

import java.util.Arrays;

import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.exception.HopTransformException;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.pipeline.Pipeline;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.transform.BaseTransform;
import org.apache.hop.pipeline.transform.TransformMeta;

public abstract class GeoJsonFeatureTransform<
        M extends GeoJsonFeatureMeta<?, ?>, D extends GeoJsonFeatureData>
    extends BaseTransform<M, D> {

  protected GeoJsonFeatureTransform(
      TransformMeta transform,
      M meta,
      D data,
      int copy,
      PipelineMeta pipelineMeta,
      Pipeline pipeline) {
    super(transform, meta, data, copy, pipelineMeta, pipeline);
  }

  @Override
  public boolean init() {
    if (!super.init()) return false;
    try {
      data.options = meta.options(this);
      data.errorMode = meta.errorMode();
      data.codec = new GeoJsonFeatureCodec();
      // Rejecting ROUTE_TO_ERROR without an error hop here makes the pipeline fail at startup
      // instead of at the first bad row.
      if (data.errorMode == GeoJsonFeatureMeta.OnDataError.ROUTE_TO_ERROR
          && !getTransformMeta().isDoingErrorHandling())
        throw new IllegalArgumentException("ROUTE_TO_ERROR requires an active error hop");
      return true;
    } catch (Exception | LinkageError e) {
      logError("Invalid GeoJSON Feature configuration or shared Geometry runtime", e);
      return false;
    }
  }

  @Override
  public boolean processRow() throws HopException {
    Object[] row = getRow();
    // A null row means the input is exhausted: setOutputDone informs downstream transforms, and
    // returning false ends the row loop.
    if (row == null) {
      setOutputDone();
      return false;
    }
    // configure() needs the input row meta, which is only known after the first getRow().
    if (first) {
      first = false;
      configure();
    }
    // copyOf keeps the input values in place and pads with null; for example, 3 input fields and a
    // 5-field output meta leave slots 3 and 4 null until they are filled.
    Object[] out = Arrays.copyOf(row, data.outputMeta.size());
    try {
      if (meta.decoder()) {
        Object value = row[data.inputIndex];
        // A null feature string leaves the appended columns null and is not treated as an error.
        if (value != null) {
          Object[] feature =
              GeoJsonFeatureRows.decodeRow(
                  data.codec.decode(
                      getInputRowMeta().getValueMeta(data.inputIndex).getString(value),
                      data.options,
                      null),
                  data.options);
          System.arraycopy(feature, 0, out, data.inputSize, feature.length);
        }
      } else {
        // The encoder fills exactly one slot, the first one after the input fields.
        out[data.inputSize] =
            data.codec.encode(
                GeoJsonFeatureRows.encodeRow(getInputRowMeta(), row, data.options), data.options);
      }
    } catch (GeometryCodecException | IllegalArgumentException e) {
      switch (data.errorMode) {
        case FAIL ->
            throw new HopTransformException("GeoJSON Feature data error: " + e.getMessage(), e);
        // Only the appended columns are cleared, so partial decode output is dropped and the
        // original values stay.
        case RETURN_NULL ->
            Arrays.fill(out, data.inputSize, out.length, null);
        case ROUTE_TO_ERROR -> {
          // The error field is the decoder's input field; for the encoder it is the field named by
          // GeoJsonFieldException, or else the geometry field.
          putError(
              getInputRowMeta(),
              row,
              1,
              e.getMessage(),
              meta.decoder()
                  ? GeoJsonFeatureMeta.resolve(this, meta.getInputField())
                  : e instanceof GeoJsonFieldException fieldException
                      ? fieldException.field()
                      : data.options.geometryField(),
              "GEOJSON_DATA_ERROR");
          // Returning without putRow sends the row only to the error stream, and processing
          // continues with the next row.
          return true;
        }
      }
    } catch (LinkageError e) {
      // A runtime mismatch is always fatal, whatever errorMode says.
      throw new HopTransformException(
          "GeoJSON requires the matching Geometry Type runtime; upgrade the shared Geometry plugin",
          e);
    }
    putRow(data.outputMeta, out);
    return true;
  }

  private void configure() throws HopTransformException {
    try {
      data.options = meta.options(this);
      data.errorMode = meta.errorMode();
      data.codec = new GeoJsonFeatureCodec();
      if (data.errorMode == GeoJsonFeatureMeta.OnDataError.ROUTE_TO_ERROR
          && !getTransformMeta().isDoingErrorHandling())
        throw new IllegalArgumentException("ROUTE_TO_ERROR requires an active error hop");
      // inputSize is taken before getFields extends outputMeta, and it marks where the appended
      // columns start.
      data.inputSize = getInputRowMeta().size();
      // Cloning lets getFields add the output fields without changing the input row meta.
      data.outputMeta = getInputRowMeta().clone();
      if (meta.decoder()) {
        String input = GeoJsonFeatureMeta.resolve(this, meta.getInputField());
        data.inputIndex = getInputRowMeta().indexOfValue(input);
        // Only a String field is accepted, because processRow reads the value with getString.
        if (data.inputIndex < 0
            || getInputRowMeta().getValueMeta(data.inputIndex).getType() != IValueMeta.TYPE_STRING)
          throw new IllegalArgumentException("Feature input must be an existing String field: " + input);
      } else {
        GeoJsonFeatureRows.validateEncodingSchema(getInputRowMeta(), data.options);
      }
      meta.getFields(data.outputMeta, getTransformName(), null, null, this, null);
    } catch (Exception | LinkageError e) {
      throw new HopTransformException("Invalid GeoJSON Feature configuration or shared runtime", e);
    }
  }
}
