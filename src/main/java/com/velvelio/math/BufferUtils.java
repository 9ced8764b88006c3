/*
 * Allocates direct NIO buffers in native byte order, either empty for a given primitive type or
 * filled from a float or short array. Every buffer is a typed view over a direct ByteBuffer whose
 * byte size is the element count times the element width.
 */
package com.velvelio.math;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class BufferUtils {
    private BufferUtils() {}

    /**
     * c must be a primitive class such as Float.TYPE; a boxed class like Float.class or any other
     * throws UnsupportedOperationException. size counts elements, e.g. Float.TYPE with 3 allocates
     * 12 bytes and returns a FloatBuffer of capacity 3; a negative size makes allocateDirect throw
     * IllegalArgumentException.
     */
    public static Buffer allocateBuffer(Class c, int size) {
        Buffer buffer;
        if (c == Byte.TYPE) {
            // For bytes the ByteBuffer itself is returned rather than a view.
            buffer = ByteBuffer.allocateDirect(1 * size).order(ByteOrder.nativeOrder());
        } else if (c == Character.TYPE) {
            buffer = ByteBuffer.allocateDirect(2 * size).order(ByteOrder.nativeOrder()).asCharBuffer();
        } else if (c == Short.TYPE) {
            buffer = ByteBuffer.allocateDirect(2 * size).order(ByteOrder.nativeOrder()).asShortBuffer();
        } else if (c == Integer.TYPE) {
            buffer = ByteBuffer.allocateDirect(4 * size).order(ByteOrder.nativeOrder()).asIntBuffer();
        } else if (c == Long.TYPE) {
            buffer = ByteBuffer.allocateDirect(8 * size).order(ByteOrder.nativeOrder()).asLongBuffer();
        } else if (c == Float.TYPE) {
            buffer = ByteBuffer.allocateDirect(4 * size).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else if (c == Double.TYPE) {
            buffer = ByteBuffer.allocateDirect(8 * size).order(ByteOrder.nativeOrder()).asDoubleBuffer();
        } else {
            throw new UnsupportedOperationException("unsupported type of argment class for allocation.");
        }
        return buffer;
    }

    public static FloatBuffer toFloatBuffer(float[] array) {
        // rewind sets the position back to 0 after put, so readers start at the first element;
        // e.g. {1f, 2f} gives 8 bytes with position 0 and limit 2.
        return (FloatBuffer) ByteBuffer.allocateDirect(array.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(array).rewind();
    }

    public static ShortBuffer toShortBuffer(short[] array) {
        return (ShortBuffer) ByteBuffer.allocateDirect(array.length * 2)
            .order(ByteOrder.nativeOrder()).asShortBuffer().put(array).rewind();
    }
}
