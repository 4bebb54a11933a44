/*
 * A SendPostGen subclass that adds or overrides nothing.
 */
package ru.mivera.taxi_pegas.taxipegas;

public class FingerprintHandler extends SendPostGen {
    }
