/*
 * Holds one mapping between a JSON Pointer in the properties and a typed Hop field, and parses the
 * stored JSON array of mappings, which GeoJsonFeatureRows then uses both ways.
 */
package ch.so.agi.hop.vector.core.geojson;

import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps the value at pointer inside the feature's properties to a Hop field of the given type.
 * writeNull makes the encoder write a null field value as JSON null instead of leaving it out.
 */
public record GeoJsonFieldMapping(JsonPointer pointer, String field, Type type, boolean writeNull) {
  public enum Type {
    STRING,
    INTEGER,
    NUMBER,
    BOOLEAN
  }

  /**
   * Parses a JSON array of entries such as
   * {"pointer":"/name","field":"name","type":"STRING","writeNull":false}; "[]" is none.
   */
  public static List<GeoJsonFieldMapping> parseJson(String json) throws GeometryCodecException {
    List<GeoJsonFieldMapping> mappings = new ArrayList<>();
    try {
      JsonNode array = GeoJsonFeatureCodec.MAPPER.readTree(json);
      if (!array.isArray()) throw new IllegalArgumentException("a JSON array is required");
      for (JsonNode entry : array) {
        String pointer = entry.path("pointer").asText(), field = entry.path("field").asText();
        String type = entry.path("type").asText();
        // An empty pointer, which would address the whole properties object, is refused;
        // JsonPointer.compile throws IllegalArgumentException for text not starting with "/".
        if (pointer.isEmpty() || field.isBlank())
          throw new IllegalArgumentException("pointer and field are required in " + entry);
        // Type names must match the enum exactly, so "string" is refused.
        if (Arrays.stream(Type.values()).noneMatch(known -> known.name().equals(type)))
          throw new IllegalArgumentException("unknown type '" + type + "' in " + entry);
        mappings.add(
            new GeoJsonFieldMapping(
                JsonPointer.compile(pointer),
                field,
                Type.valueOf(type),
                entry.path("writeNull").asBoolean()));
      }
    } catch (IOException | IllegalArgumentException e) {
      throw new GeometryCodecException("Invalid property mappings: " + e.getMessage());
    }
    return mappings;
  }
}
