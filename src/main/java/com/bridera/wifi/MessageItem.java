package com.bridera.wifi;

/**
 * The item carried by a PairMessage. It has no fields of its own.
 */
public final class MessageItem extends BaseMessage {

    @Override
    public void writeTo(JceOutputStream output) {
    }

    @Override
    public void readFrom(JceInputStream input) {
    }

    @Override
    public BaseMessage newInstance() {
        return new MessageItem();
    }
}
