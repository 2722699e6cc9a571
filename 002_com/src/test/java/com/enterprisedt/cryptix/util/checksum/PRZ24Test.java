package com.enterprisedt.cryptix.util.checksum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PRZ24Test {

    @Test
    void crc24OfTheCheckStringAndARangePastTheEnd() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        PRZ24 crc = new PRZ24();
        assertEquals(0xB704CE, crc.getValue());
        crc.update(data, 0, data.length);
        assertEquals(0x21CF02, crc.getValue());
        crc.reset();
        crc.update(data, 0, 100);
        assertEquals(0x21CF02, crc.getValue());
    }
}
