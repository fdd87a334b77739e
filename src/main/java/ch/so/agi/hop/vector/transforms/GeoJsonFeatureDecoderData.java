/*
 * Decoder-specific data type that adds nothing to the shared GeoJsonFeatureData state.
 */
package ch.so.agi.hop.vector.transforms;

public class GeoJsonFeatureDecoderData extends GeoJsonFeatureData {
}
