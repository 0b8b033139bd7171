package com.bridera.wifi;

/**
 * A message of the tagged wire format: it writes its fields by tag and reads them back by tag.
 */
public abstract class BaseMessage implements Cloneable {

    public abstract void writeTo(JceOutputStream output);

    public abstract void readFrom(JceInputStream input);

    /** A blank message of the same type, used when reading nested messages. */
    public abstract BaseMessage newInstance();

    public byte[] toByteArray() {
        JceOutputStream output = new JceOutputStream();
        writeTo(output);
        return output.toByteArray();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
