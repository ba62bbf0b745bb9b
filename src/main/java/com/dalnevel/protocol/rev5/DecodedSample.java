package com.dalnevel.protocol.rev5;

/**
 * One decoded 2-byte sample. A pair whose tag bits are wrong keeps channel -1, so it lands on no
 * channel.
 */
public class DecodedSample {
    public int value = 0;
    public byte channel = -1;
}
