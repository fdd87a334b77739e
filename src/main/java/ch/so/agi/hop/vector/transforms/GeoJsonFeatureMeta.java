/*
 * Holds the settings shared by the decoder and encoder, persisted as Hop metadata properties, and
 * turns them into runtime objects. options resolves variables and parses the profile and mappings
 * into GeoJsonFeatureOptions, and errorMode parses the error policy. check and getFields both
 * build on these parsers, so a bad profile, mapping or error-mode name shows up as a check error
 * or a HopTransformException. Subclasses choose the direction through decoder(), which switches
 * the required input column, its expected type and the generated output fields.
 */
package ch.so.agi.hop.vector.transforms;

import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureOptions;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureRows;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFieldMapping;

import com.atolcd.hop.core.row.value.ValueMetaGeometry;
import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;

import java.util.List;

import org.apache.hop.core.CheckResult;
import org.apache.hop.core.ICheckResult;
import org.apache.hop.core.exception.HopTransformException;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaString;
import org.apache.hop.core.variables.IVariables;
import org.apache.hop.metadata.api.HopMetadataProperty;
import org.apache.hop.metadata.api.IHopMetadataProvider;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.transform.BaseTransform;
import org.apache.hop.pipeline.transform.BaseTransformData;
import org.apache.hop.pipeline.transform.BaseTransformMeta;
import org.apache.hop.pipeline.transform.TransformMeta;

public abstract class GeoJsonFeatureMeta<T extends BaseTransform<?, ?>, D extends BaseTransformData>
    extends BaseTransformMeta<T, D> {
  /**
   * Per-row policy for bad data. It is stored as the constant's name in onDataError and read back
   * by errorMode, so the spelling must match exactly.
   */
  public enum OnDataError {
    FAIL,
    RETURN_NULL,
    ROUTE_TO_ERROR
  }

  /**
   * Only the decoder reads inputField and only the encoder uses outputField. Both default to the
   * same name, but each mode uses just one of them.
   */
  @HopMetadataProperty private String inputField = "feature_json";

  @HopMetadataProperty private String outputField = "feature_json";

  /**
   * After variable resolution this must name a GeoJsonProfile constant, or options fails.
   */
  @HopMetadataProperty private String profile = "AUTO";

  @HopMetadataProperty private String geometryField = "geometry";

  @HopMetadataProperty private String fallbackField = "geometry_wgs84";

  @HopMetadataProperty private String propertiesField = "properties_json";

  @HopMetadataProperty private String idField = "feature_id_json";

  @HopMetadataProperty private String contextField = "geojson_context_json";

  /**
   * JSON text parsed by GeoJsonFieldMapping.parseJson; the default is an empty array.
   */
  @HopMetadataProperty private String mappingsJson = "[]";

  @HopMetadataProperty private String onDataError = OnDataError.FAIL.name();

  /**
   * The three flags are passed to options unchanged, and the dialog edits them only for the
   * encoder.
   */
  @HopMetadataProperty private boolean dropZ;

  @HopMetadataProperty private boolean dropM;

  @HopMetadataProperty private boolean emptyToNull;

  /**
   * True in the decoder subclass and false in the encoder. It is package-private, so only classes
   * in this package can ask.
   */
  abstract boolean decoder();

  public String getInputField() {
    return inputField;
  }

  /**
   * Each string setter maps null to an empty string; resolve treats null the same way.
   */
  public void setInputField(String value) {
    inputField = value == null ? "" : value;
  }

  public String getOutputField() {
    return outputField;
  }

  public void setOutputField(String value) {
    outputField = value == null ? "" : value;
  }

  public String getProfile() {
    return profile;
  }

  public void setProfile(String value) {
    profile = value == null ? "" : value;
  }

  public String getGeometryField() {
    return geometryField;
  }

  public void setGeometryField(String value) {
    geometryField = value == null ? "" : value;
  }

  public String getFallbackField() {
    return fallbackField;
  }

  public void setFallbackField(String value) {
    fallbackField = value == null ? "" : value;
  }

  public String getPropertiesField() {
    return propertiesField;
  }

  public void setPropertiesField(String value) {
    propertiesField = value == null ? "" : value;
  }

  public String getIdField() {
    return idField;
  }

  public void setIdField(String value) {
    idField = value == null ? "" : value;
  }

  public String getContextField() {
    return contextField;
  }

  public void setContextField(String value) {
    contextField = value == null ? "" : value;
  }

  public String getMappingsJson() {
    return mappingsJson;
  }

  public void setMappingsJson(String value) {
    mappingsJson = value == null ? "" : value;
  }

  public String getOnDataError() {
    return onDataError;
  }

  public void setOnDataError(String value) {
    onDataError = value == null ? "" : value;
  }

  public boolean isDropZ() {
    return dropZ;
  }

  public void setDropZ(boolean value) {
    dropZ = value;
  }

  public boolean isDropM() {
    return dropM;
  }

  public void setDropM(boolean value) {
    dropM = value;
  }

  public boolean isEmptyToNull() {
    return emptyToNull;
  }

  public void setEmptyToNull(boolean value) {
    emptyToNull = value;
  }

  /**
   * Mirrors the field initializers. Subclasses call it from their constructors, and the encoder
   * then overrides the profile.
   */
  @Override
  public void setDefault() {
    inputField = "feature_json";
    outputField = "feature_json";
    profile = "AUTO";
    geometryField = "geometry";
    fallbackField = "geometry_wgs84";
    propertiesField = "properties_json";
    idField = "feature_id_json";
    contextField = "geojson_context_json";
    mappingsJson = "[]";
    onDataError = OnDataError.FAIL.name();
    dropZ = dropM = emptyToNull = false;
  }

  /**
   * Adds exactly one remark: OK if every step passes, otherwise an ERROR remark carrying the first
   * exception's message.
   */
  @Override
  public void check(
      List<ICheckResult> remarks,
      PipelineMeta pipelineMeta,
      TransformMeta transform,
      IRowMeta previous,
      String[] input,
      String[] output,
      IRowMeta info,
      IVariables variables,
      IHopMetadataProvider provider) {
    try {
      // Parsing comes first, so a bad profile or mapping text is reported before any schema work.
      GeoJsonFeatureOptions configured = options(variables);
      // ROUTE_TO_ERROR is rejected unless the transform has an error hop, because otherwise
      // failing rows have nowhere to go.
      if (errorMode() == OnDataError.ROUTE_TO_ERROR && !transform.isDoingErrorHandling()) {
        throw new IllegalArgumentException("ROUTE_TO_ERROR requires an active error hop");
      }
      // Without incoming row metadata, only the settings themselves are checked.
      if (previous != null) {
        // The decoder needs its resolved inputField to be a String column, and the encoder needs
        // the resolved geometryField to be a ValueMetaGeometry column. For example, an encoder
        // whose "geometry" column arrives as a String fails with "Geometry input must be native
        // Geometry".
        String required = decoder() ? resolve(variables, inputField) : configured.geometryField();
        int index = previous.indexOfValue(required);
        if (index < 0) throw new IllegalArgumentException("Input field not found: " + required);
        if (decoder()
            ? previous.getValueMeta(index).getType() != IValueMeta.TYPE_STRING
            : !(previous.getValueMeta(index) instanceof ValueMetaGeometry))
          throw new IllegalArgumentException(
              decoder() ? "Feature input must be String" : "Geometry input must be native Geometry");
        // Further schema rules for encoding are delegated to GeoJsonFeatureRows.
        if (!decoder()) GeoJsonFeatureRows.validateEncodingSchema(previous, configured);
        // Runs getFields on a clone, so name collisions are found without altering the caller's
        // row metadata.
        getFields(previous.clone(), transform.getName(), null, null, variables, provider);
      }
      remarks.add(new CheckResult(ICheckResult.TYPE_RESULT_OK, "GeoJSON Feature settings are valid", transform));
    } catch (Exception e) {
      remarks.add(new CheckResult(ICheckResult.TYPE_RESULT_ERROR, e.getMessage(), transform));
    }
  }

  /**
   * Every string setting is resolved against variables first. valueOf throws
   * IllegalArgumentException for an unknown or blank profile, and the declared
   * GeometryCodecException can come from mapping parsing or from building the options.
   */
  public GeoJsonFeatureOptions options(IVariables variables) throws GeometryCodecException {
    return new GeoJsonFeatureOptions(
        GeoJsonProfile.valueOf(resolve(variables, profile)),
        resolve(variables, geometryField),
        resolve(variables, fallbackField),
        resolve(variables, propertiesField),
        resolve(variables, idField),
        resolve(variables, contextField),
        dropZ,
        dropM,
        emptyToNull,
        GeoJsonFieldMapping.parseJson(resolve(variables, mappingsJson)));
  }

  /**
   * Null text becomes empty, and a null variables object leaves the text unresolved, so options
   * can run without a variable space.
   */
  static String resolve(IVariables variables, String text) {
    return text == null ? "" : variables == null ? text : variables.resolve(text);
  }

  /**
   * Matching is case-sensitive. A blank or unknown name throws IllegalArgumentException, which
   * both the dialog and check report.
   */
  public OnDataError errorMode() {
    return OnDataError.valueOf(onDataError);
  }

  /**
   * Enables Hop's error hop for this transform, which ROUTE_TO_ERROR depends on.
   */
  @Override
  public boolean supportsErrorHandling() {
    return true;
  }

  @Override
  public void getFields(
      IRowMeta row,
      String origin,
      IRowMeta[] info,
      TransformMeta next,
      IVariables variables,
      IHopMetadataProvider provider)
      throws HopTransformException {
    try {
      IRowMeta generated;
      // The decoder's columns come from GeoJsonFeatureRows.schema for the parsed options.
      if (decoder()) generated = GeoJsonFeatureRows.schema(options(variables));
      else {
        // The encoder adds exactly one String field, named by the resolved outputField. With the
        // defaults, a row [geometry] becomes [geometry, feature_json].
        generated = new RowMeta();
        String output = resolve(variables, outputField);
        if (output.isBlank()) throw new IllegalArgumentException("Output field is required");
        generated.addValueMeta(new ValueMetaString(output));
      }
      // Any generated name already in the row aborts, so a second encoder in the same stream needs
      // a different output name.
      for (IValueMeta field : generated.getValueMetaList()) {
        if (row.indexOfValue(field.getName()) >= 0)
          throw new IllegalArgumentException("Output field already exists: " + field.getName());
        // Tags each new field with this transform's name as its origin.
        field.setOrigin(origin);
        row.addValueMeta(field);
      }
    } catch (Exception e) {
      // Every failure, parse errors included, is wrapped so that Hop sees one
      // HopTransformException with the cause attached.
      throw new HopTransformException("Invalid GeoJSON Feature settings", e);
    }
  }
}
