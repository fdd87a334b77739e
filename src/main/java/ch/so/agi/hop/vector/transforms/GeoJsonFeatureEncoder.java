/*
 * Runtime class of the GeoJSON Feature Encoder transform. It passes Hop's construction arguments
 * to the shared GeoJsonFeatureTransform base, typed with the encoder's metadata and data classes.
 */
package ch.so.agi.hop.vector.transforms;

import org.apache.hop.pipeline.Pipeline;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.transform.TransformMeta;

public class GeoJsonFeatureEncoder
    extends GeoJsonFeatureTransform<GeoJsonFeatureEncoderMeta, GeoJsonFeatureEncoderData> {
  public GeoJsonFeatureEncoder(
      TransformMeta transform, GeoJsonFeatureEncoderMeta meta, GeoJsonFeatureEncoderData data, int copy,
      PipelineMeta pipelineMeta, Pipeline pipeline) {
    super(transform, meta, data, copy, pipelineMeta, pipeline);
  }
}
