/*
 * Encodes values into an in-memory buffer as a flat run of fields, each a type byte, a tag byte
 * and a big-endian value. Collections, maps and messages write their own head, then write their
 * contents through the same methods, which JceInputStream reverses field by field. toByteArray
 * returns the bytes written so far.
 */
package com.bridera.wifi;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Writes fields of the tagged wire format. Each field is a type byte, a tag byte and the value;
 * a null value writes nothing. List elements carry tag 0, map keys tag 0 and values tag 1, and a
 * nested message sits between a begin and an end marker.
 */
public class JceOutputStream {

    /**
     * These type codes are the ones JceInputStream checks and skips by, so the two classes must
     * use the same values.
     */
    static final int TYPE_INT = 0;
    static final int TYPE_LONG = 1;
    static final int TYPE_FLOAT = 2;
    static final int TYPE_STRING = 3;
    static final int TYPE_BYTES = 4;
    static final int TYPE_LIST = 5;
    static final int TYPE_MAP = 6;
    static final int TYPE_STRUCT_BEGIN = 7;
    static final int TYPE_STRUCT_END = 8;

    /**
     * DataOutputStream writes ints, longs and floats big-endian, which is the order ByteBuffer in
     * JceInputStream reads by default.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(buffer);

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    private void writeHead(int type, int tag) throws IOException {
        out.writeByte(type);
        // writeByte keeps only the low 8 bits, so only tags 0 to 255 are read back as the same
        // tag.
        out.writeByte(tag);
    }

    public void write(int value, int tag) {
        try {
            writeHead(TYPE_INT, tag);
            out.writeInt(value);
        } catch (IOException e) {
            // DataOutputStream declares IOException, and here it is rethrown unchecked, so the
            // writes can be called without a try block.
            throw new IllegalStateException(e);
        }
    }

    public void write(boolean value, int tag) {
        // Booleans use the int type, which is how JceInputStream reads them back.
        write(value ? 1 : 0, tag);
    }

    public void write(long value, int tag) {
        try {
            writeHead(TYPE_LONG, tag);
            out.writeLong(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(float value, int tag) {
        try {
            writeHead(TYPE_FLOAT, tag);
            out.writeFloat(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(String value, int tag) {
        if (value == null) {
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try {
            writeHead(TYPE_STRING, tag);
            // The length counts UTF-8 bytes, not characters: "é" is 1 character but 2 bytes.
            out.writeInt(bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(byte[] value, int tag) {
        if (value == null) {
            return;
        }
        try {
            writeHead(TYPE_BYTES, tag);
            out.writeInt(value.length);
            out.write(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(Collection<?> value, int tag) {
        if (value == null) {
            return;
        }
        try {
            writeHead(TYPE_LIST, tag);
            // The element count is written before the elements, so the reader knows how many to
            // read.
            out.writeInt(value.size());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Object element : value) {
            // Each element is dispatched by its runtime type and always carries tag 0.
            write(element, 0);
        }
    }

    public void write(Map<?, ?> value, int tag) {
        if (value == null) {
            return;
        }
        try {
            writeHead(TYPE_MAP, tag);
            out.writeInt(value.size());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            // Each key goes at tag 0 and each value at tag 1, as JceInputStream reads them.
            write(entry.getKey(), 0);
            write(entry.getValue(), 1);
        }
    }

    public void write(BaseMessage value, int tag) {
        if (value == null) {
            return;
        }
        try {
            writeHead(TYPE_STRUCT_BEGIN, tag);
            // The message writes its own fields between the begin and end markers, so a nested
            // message can contain further nesting.
            value.writeTo(this);
            // The end marker's tag is always 0; the reader checks only its type.
            writeHead(TYPE_STRUCT_END, 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes an element of a list or map by its runtime type. */
    public void write(Object value, int tag) {
        // Boolean is tested apart from Integer and each branch keeps its type, so it is written as
        // 1 or 0 in the int type.
        if (value instanceof Integer) {
            write(((Integer) value).intValue(), tag);
        } else if (value instanceof Boolean) {
            write(((Boolean) value).booleanValue(), tag);
        } else if (value instanceof Long) {
            write(((Long) value).longValue(), tag);
        } else if (value instanceof Float) {
            write(((Float) value).floatValue(), tag);
        } else if (value instanceof String) {
            write((String) value, tag);
        } else if (value instanceof byte[]) {
            write((byte[]) value, tag);
        } else if (value instanceof Collection) {
            write((Collection<?>) value, tag);
        } else if (value instanceof Map) {
            write((Map<?, ?>) value, tag);
        } else if (value instanceof BaseMessage) {
            write((BaseMessage) value, tag);
        } else if (value != null) {
            throw new IllegalArgumentException("unsupported type " + value.getClass());
        }
    }
}
