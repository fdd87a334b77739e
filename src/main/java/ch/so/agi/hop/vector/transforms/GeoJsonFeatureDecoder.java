/*
 * Runtime class of the GeoJSON Feature Decoder transform. It passes Hop's construction arguments
 * to the shared GeoJsonFeatureTransform base, typed with the decoder's metadata and data classes.
 */
package ch.so.agi.hop.vector.transforms;

import org.apache.hop.pipeline.Pipeline;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.transform.TransformMeta;

public class GeoJsonFeatureDecoder
    extends GeoJsonFeatureTransform<GeoJsonFeatureDecoderMeta, GeoJsonFeatureDecoderData> {
  public GeoJsonFeatureDecoder(
      TransformMeta transform, GeoJsonFeatureDecoderMeta meta, GeoJsonFeatureDecoderData data, int copy,
      PipelineMeta pipelineMeta, Pipeline pipeline) {
    super(transform, meta, data, copy, pipelineMeta, pipeline);
  }
}
