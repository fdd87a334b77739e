/*
 * Holds the writer's GeoJSON options as Hop metadata properties: six strings with defaults and
 * three flags that start false. The string setters map null to an empty string, so a getter never
 * returns null, but a null never brings back a default. Apart from the profile default, the fields
 * and defaults equal VectorReaderMeta's. Saving loaded reader settings into a fresh writer
 * therefore overwrites only what differs, as the dialog test shows with LEGACY2008 replacing
 * RFC7946.
 */
package ch.so.agi.hop.vector.transforms;

import org.apache.hop.metadata.api.HopMetadataProperty;

/**
 * The GeoJSON settings of the vector writer; GeoJsonFormatControls loads and saves them. Like the
 * encoder, the writer defaults to the RFC7946 profile.
 */
public class VectorWriterMeta {
  @HopMetadataProperty private String geoJsonProfile = "RFC7946";

  /**
   * The fallback field name is the same default as the reader's, so a reader-to-writer copy leaves
   * it as geometry_wgs84.
   */
  @HopMetadataProperty private String geoJsonFallbackField = "geometry_wgs84";

  @HopMetadataProperty private String geoJsonPropertiesField = "properties_json";

  @HopMetadataProperty private String geoJsonIdField = "feature_id_json";

  @HopMetadataProperty private String geoJsonContextField = "geojson_context_json";

  /**
   * JSON array text of mappings, kept unparsed. A new writer has none, which is "[]".
   */
  @HopMetadataProperty private String geoJsonMappings = "[]";

  /**
   * Starts false, like the drop-M and empty-to-null flags after it.
   */
  @HopMetadataProperty private boolean geoJsonDropZ;

  @HopMetadataProperty private boolean geoJsonDropM;

  @HopMetadataProperty private boolean geoJsonEmptyToNull;

  public String getGeoJsonProfile() {
    return geoJsonProfile;
  }

  public void setGeoJsonProfile(String value) {
    // Null maps to "", not back to "RFC7946". The other string setters do the same with their own
    // defaults.
    geoJsonProfile = value == null ? "" : value;
  }

  public String getGeoJsonFallbackField() {
    return geoJsonFallbackField;
  }

  public void setGeoJsonFallbackField(String value) {
    geoJsonFallbackField = value == null ? "" : value;
  }

  public String getGeoJsonPropertiesField() {
    return geoJsonPropertiesField;
  }

  public void setGeoJsonPropertiesField(String value) {
    geoJsonPropertiesField = value == null ? "" : value;
  }

  public String getGeoJsonIdField() {
    return geoJsonIdField;
  }

  public void setGeoJsonIdField(String value) {
    geoJsonIdField = value == null ? "" : value;
  }

  public String getGeoJsonContextField() {
    return geoJsonContextField;
  }

  public void setGeoJsonContextField(String value) {
    geoJsonContextField = value == null ? "" : value;
  }

  public String getGeoJsonMappings() {
    return geoJsonMappings;
  }

  public void setGeoJsonMappings(String value) {
    // A null stores "", not "[]", so the stored text is then no longer a JSON array.
    geoJsonMappings = value == null ? "" : value;
  }

  public boolean isGeoJsonDropZ() {
    return geoJsonDropZ;
  }

  public void setGeoJsonDropZ(boolean value) {
    geoJsonDropZ = value;
  }

  public boolean isGeoJsonDropM() {
    return geoJsonDropM;
  }

  public void setGeoJsonDropM(boolean value) {
    geoJsonDropM = value;
  }

  public boolean isGeoJsonEmptyToNull() {
    return geoJsonEmptyToNull;
  }

  public void setGeoJsonEmptyToNull(boolean value) {
    geoJsonEmptyToNull = value;
  }
}
