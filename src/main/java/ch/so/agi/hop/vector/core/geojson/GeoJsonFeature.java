package ch.so.agi.hop.vector.core.geojson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.locationtech.jts.geom.Geometry;

/**
 * One Feature: the native geometry with its SRID, the WGS84 fallback, the properties and id
 * members, and the other top-level members as context. Absent or null members are null.
 */
public record GeoJsonFeature(
    Geometry geometry, Geometry fallback, JsonNode properties, JsonNode id, ObjectNode context) {}
