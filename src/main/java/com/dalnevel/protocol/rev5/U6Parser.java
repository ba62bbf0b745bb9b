package com.dalnevel.protocol.rev5;

/**
 * The U6's frames are the generic ones. The security code, sent after 0xAA in the start command,
 * is picked from the clock, as EcgAccDecoder picks its offset.
 */
public class U6Parser extends BaseDecoder {
    private final byte protocolVersion = (byte) (System.currentTimeMillis() % 8);

    public byte getProtocolVersion() {
        return protocolVersion;
    }
}
