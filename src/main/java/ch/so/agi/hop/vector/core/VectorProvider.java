package ch.so.agi.hop.vector.core;

/**
 * Reads and writes one VectorFormat; VectorProviders picks the implementation.
 */
public interface VectorProvider {}
