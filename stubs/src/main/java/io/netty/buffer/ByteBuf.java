// Stand-in for Netty's io.netty.buffer.ByteBuf (not served here): a plain byte queue for the host's codecs.
package io.netty.buffer;

import java.util.ArrayDeque;
import java.util.Deque;

public class ByteBuf {
    private final Deque<Byte> bytes = new ArrayDeque<>();

    public ByteBuf writeBoolean(boolean value) {
        bytes.addLast((byte) (value ? 1 : 0));
        return this;
    }

    public boolean readBoolean() {
        return bytes.removeFirst() != 0;
    }
}
