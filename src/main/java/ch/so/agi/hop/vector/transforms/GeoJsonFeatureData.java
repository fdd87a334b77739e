/*
 * Shared per-copy state for the decoder and encoder transforms. The fields are package-private, so
 * code in this package can set and read them directly.
 */
package ch.so.agi.hop.vector.transforms;

import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureCodec;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureOptions;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.pipeline.transform.BaseTransformData;

public class GeoJsonFeatureData extends BaseTransformData {
  GeoJsonFeatureOptions options;
  GeoJsonFeatureCodec codec;
  IRowMeta outputMeta;
  int inputIndex;
  int inputSize;
  GeoJsonFeatureMeta.OnDataError errorMode;
}
