/*
 * Names the two liveness image sources, RGB and IR.
 */
package com.ixvelin.lwglbase.util.face;

public enum LivenessType {
    RGB,
    IR
}
