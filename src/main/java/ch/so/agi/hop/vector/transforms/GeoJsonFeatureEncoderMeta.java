/*
 * Registers the encoder with Hop through the annotation and sets encoder mode, so check demands a
 * native Geometry input and getFields appends one String output field.
 */
package ch.so.agi.hop.vector.transforms;

import org.apache.hop.core.annotations.Transform;

@Transform(
    id = "SOGIS_GEOJSON_FEATURE_ENCODER",
    name = "GeoJSON Feature Encoder",
    description = "Encode native geometry and attributes as a GeoJSON Feature",
    image = "ch/so/agi/hop/vector/transforms/icons/geojson-feature.svg",
    documentationUrl =
        "https://plugin-docs.example/hop-vector-raster-plugin/benutzerhandbuch/main/index.html#geojson-feature-encoder",
    categoryDescription = "Geospatial",
    classLoaderGroup = "sogeo-geometry")
public class GeoJsonFeatureEncoderMeta
    extends GeoJsonFeatureMeta<GeoJsonFeatureEncoder, GeoJsonFeatureEncoderData> {
  public GeoJsonFeatureEncoderMeta() {
    setDefault();
  }

  /**
   * Overrides only the profile, so encoding defaults to RFC7946 instead of AUTO; the constructor's
   * setDefault call runs this override.
   */
  @Override
  public void setDefault() {
    super.setDefault();
    setProfile("RFC7946");
  }

  @Override
  boolean decoder() {
    return false;
  }
}
