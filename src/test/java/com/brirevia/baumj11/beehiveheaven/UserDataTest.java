/*
 * Tests how UserData parses a 10-byte frame: header 0xaf, a flag byte (0x01 ready, 0x04 weight,
 * 0x08 temperature, 0x10 humidity valid), a big-endian 32-bit raw weight, a signed 16-bit
 * temperature in tenths, then humidity and battery bytes. Frames shorter than 10 bytes or with
 * another header leave every field at its default.
 */
package com.brirevia.baumj11.beehiveheaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserDataTest {

    @Test
    public void parsesFlagsWeightTemperatureHumidityAndBattery() {
        // Raw weight 1000000 is 4.3564 kg, stored as 4.35; 0x00FA is 25.0 °C.
        UserData data = new UserData(new byte[]{(byte) 0xaf, 0x01 | 0x04 | 0x10,
                0x00, 0x0f, 0x42, 0x40, 0x00, (byte) 0xfa, (byte) 200, 87});
        assertTrue(data.ready);
        assertTrue(data.we_v);
        assertFalse(data.temp_v);
        assertTrue(data.hum_v);
        assertEquals(4.35, data.we, 0);
        assertEquals(25.0, data.temp, 0);
        // The byte 200 reads as 200, so humidity is taken unsigned.
        assertEquals(200, data.hum);
        assertEquals(87, data.bat);
    }

    @Test
    public void negativeTemperatureIsSignExtended() {
        // 0xff38 is the signed short -200, which is -20.0 °C in tenths.
        UserData data = new UserData(new byte[]{(byte) 0xaf, 0x08, 0, 0, 0, 0, (byte) 0xff, 0x38, 0, 0});
        assertTrue(data.temp_v);
        assertEquals(-20.0, data.temp, 0);
    }

    @Test
    public void shortOrWrongHeaderFramesStayEmpty() {
        // The first frame is one byte short, and the second has 0xae in place of the header.
        byte[][] frames = {{(byte) 0xaf, 0x1d, 0, 0x0f, 0x42, 0x40, 0, 1, 2},
                {(byte) 0xae, 0x1d, 0, 0x0f, 0x42, 0x40, 0, 1, 2, 3}};
        for (byte[] frame : frames) {
            UserData data = new UserData(frame);
            assertFalse(data.ready || data.we_v || data.temp_v || data.hum_v);
            assertEquals(0, data.we, 0);
            assertEquals(0, data.bat);
        }
    }
}
