package ch.so.agi.hop.support.geotools;

/**
 * Resolves CRS definitions for the providers whose formats store them.
 */
public class GeoToolsCrsDefinitionResolver {}
