package com.bridera.wifi;

/**
 * One password the cloud knows for a Wi-Fi, and where it came from.
 */
public final class PasswordEntry extends BaseMessage {
    public String password = "";
    public int source = 0;

    @Override
    public void writeTo(JceOutputStream output) {
        output.write(password, 0);
        output.write(source, 1);
    }

    @Override
    public void readFrom(JceInputStream input) {
        password = input.readString(0, true);
        source = input.read(source, 1, false);
    }

    @Override
    public BaseMessage newInstance() {
        return new PasswordEntry();
    }
}
