/*
 * Decodes a byte array one field at a time, moving a single forward position. Each read names a
 * tag; skipToTag steps over lower-tagged fields and stops before a higher tag or a struct end, so
 * a message's readFrom must ask for its fields in rising tag order. Lists, maps and nested
 * messages are decoded by calling these same reads again for each element.
 */
package com.bridera.wifi;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads fields written by {@link JceOutputStream}. Fields are read by tag in rising order; fields
 * with a lower tag are skipped. An absent field gives the default passed in, or an
 * IllegalStateException when it is required. Lists and maps take their element types from the
 * first element of the default.
 */
public class JceInputStream {

    /**
     * The position only moves forward, so a tag passed over cannot be read again through this
     * stream.
     */
    private final ByteBuffer buffer;

    public JceInputStream(byte[] data) {
        buffer = ByteBuffer.wrap(data);
    }

    /** Moves past the head of the field with this tag, or stays before the next one. */
    private boolean skipToTag(int tag) {
        while (buffer.remaining() >= 2) {
            int pos = buffer.position();
            // Absolute gets look at the head without moving the position, so a field that isn't
            // wanted yet stays unread.
            int type = buffer.get(pos);
            int fieldTag = buffer.get(pos + 1) & 0xff;
            // For fields tagged 2 and 5 with 3 requested, field 2 is skipped, then tag 5 > 3 stops
            // the search before field 5, where a later read of tag 5 finds it. A struct end also
            // stops it, so the search never leaves the current message.
            if (type == JceOutputStream.TYPE_STRUCT_END || fieldTag > tag) {
                return false;
            }
            buffer.position(pos + 2);
            if (fieldTag == tag) {
                return true;
            }
            // The field isn't the one asked for and its tag is lower, so its value is stepped over
            // and the search continues.
            skipField(type);
        }
        return false;
    }

    private void skipField(int type) {
        switch (type) {
            case JceOutputStream.TYPE_INT:
            case JceOutputStream.TYPE_FLOAT:
                buffer.position(buffer.position() + 4);
                break;
            case JceOutputStream.TYPE_LONG:
                buffer.position(buffer.position() + 8);
                break;
            case JceOutputStream.TYPE_STRING:
            case JceOutputStream.TYPE_BYTES:
                // Strings and byte arrays carry a 4-byte length before their bytes.
                int length = buffer.getInt();
                buffer.position(buffer.position() + length);
                break;
            case JceOutputStream.TYPE_LIST:
            case JceOutputStream.TYPE_MAP:
                // Every entry is a key field and a value field, each with its own head, so a map
                // of 3 entries is 6 fields to skip.
                int count = buffer.getInt() * (type == JceOutputStream.TYPE_MAP ? 2 : 1);
                for (int i = 0; i < count; i++) {
                    int elementType = buffer.get();
                    // Element tags are read past but not checked.
                    buffer.get();
                    skipField(elementType);
                }
                break;
            case JceOutputStream.TYPE_STRUCT_BEGIN:
                // The nested message's fields, and its end marker, are consumed.
                skipToStructEnd();
                break;
            default:
                throw new IllegalStateException("unknown field type " + type);
        }
    }

    private void skipToStructEnd() {
        while (true) {
            int type = buffer.get();
            buffer.get();
            if (type == JceOutputStream.TYPE_STRUCT_END) {
                return;
            }
            skipField(type);
        }
    }

    /** Finds the field and checks its type; false when it is absent and not required. */
    private boolean find(int tag, boolean required, int type) {
        if (!skipToTag(tag)) {
            if (required) {
                throw new IllegalStateException("required field " + tag + " missing");
            }
            return false;
        }
        // skipToTag has already moved past the 2-byte head, so the type byte sits two bytes back.
        int found = buffer.get(buffer.position() - 2);
        if (found != type) {
            throw new IllegalStateException("field " + tag + " has type " + found + ", not " + type);
        }
        return true;
    }

    public int read(int value, int tag, boolean required) {
        return find(tag, required, JceOutputStream.TYPE_INT) ? buffer.getInt() : value;
    }

    public boolean read(boolean value, int tag, boolean required) {
        // Booleans are stored as ints; any non-zero value reads as true.
        return read(value ? 1 : 0, tag, required) != 0;
    }

    public long read(long value, int tag, boolean required) {
        return find(tag, required, JceOutputStream.TYPE_LONG) ? buffer.getLong() : value;
    }

    public float read(float value, int tag, boolean required) {
        return find(tag, required, JceOutputStream.TYPE_FLOAT) ? buffer.getFloat() : value;
    }

    /** The string with this tag, or null when it is absent. */
    public String readString(int tag, boolean required) {
        if (!find(tag, required, JceOutputStream.TYPE_STRING)) {
            return null;
        }
        // An absent string gives null here, not a default; read(Object, ...) puts the default back
        // in that case.
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    public byte[] read(byte[] value, int tag, boolean required) {
        return find(tag, required, JceOutputStream.TYPE_BYTES) ? readBytes() : value;
    }

    private byte[] readBytes() {
        // Reads the 4-byte length, then exactly that many bytes.
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return bytes;
    }

    public BaseMessage read(BaseMessage value, int tag, boolean required) {
        if (!find(tag, required, JceOutputStream.TYPE_STRUCT_BEGIN)) {
            return value;
        }
        // The default serves only as a template: its newInstance receives the fields, and the
        // default itself is returned only when the field is absent.
        BaseMessage message = value.newInstance();
        message.readFrom(this);
        // readFrom stops before higher-tagged fields it didn't ask for and before the end marker;
        // this consumes both, leaving the position after the nested message.
        skipToStructEnd();
        return message;
    }

    /** Reads a value of the default's type: a boxed number, String, byte[], List, Map or message. */
    public Object read(Object value, int tag, boolean required) {
        if (value instanceof Integer) {
            return read(((Integer) value).intValue(), tag, required);
        } else if (value instanceof Boolean) {
            return read(((Boolean) value).booleanValue(), tag, required);
        } else if (value instanceof Long) {
            return read(((Long) value).longValue(), tag, required);
        } else if (value instanceof Float) {
            return read(((Float) value).floatValue(), tag, required);
        } else if (value instanceof String) {
            String text = readString(tag, required);
            return text != null ? text : value;
        } else if (value instanceof byte[]) {
            return read((byte[]) value, tag, required);
        } else if (value instanceof List) {
            if (!find(tag, required, JceOutputStream.TYPE_LIST)) {
                return value;
            }
            // Every element is read as the type of the default's first element, each with tag 0
            // and required.
            Object element = ((List<?>) value).get(0);
            int count = buffer.getInt();
            ArrayList<Object> list = new ArrayList<Object>(count);
            for (int i = 0; i < count; i++) {
                list.add(read(element, 0, true));
            }
            return list;
        } else if (value instanceof Map) {
            if (!find(tag, required, JceOutputStream.TYPE_MAP)) {
                return value;
            }
            // The types of key and value come from the default's first entry; keys are read at tag
            // 0 and values at tag 1, matching JceOutputStream.
            Map.Entry<?, ?> entry = ((Map<?, ?>) value).entrySet().iterator().next();
            int count = buffer.getInt();
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            for (int i = 0; i < count; i++) {
                Object key = read(entry.getKey(), 0, true);
                map.put(key, read(entry.getValue(), 1, true));
            }
            return map;
        } else if (value instanceof BaseMessage) {
            return read((BaseMessage) value, tag, required);
        }
        // Null and any type not listed above are rejected.
        throw new IllegalArgumentException("unsupported type " + value);
    }
}
