package ch.so.agi.hop.vector.core.geojson;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;

import java.util.List;

/**
 * The resolved settings of one transform. The field names are the decoder's appended fields and
 * the encoder's input fields; a blank encoder field disables that member.
 */
public record GeoJsonFeatureOptions(
    GeoJsonProfile profile,
    String geometryField,
    String fallbackField,
    String propertiesField,
    String idField,
    String contextField,
    boolean dropZ,
    boolean dropM,
    boolean emptyToNull,
    List<GeoJsonFieldMapping> mappings) {}
