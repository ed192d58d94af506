/*
 * Holds one sensor reading: temperature, weight, humidity and battery, each with a validity flag,
 * plus a ready flag. It can be built from explicit values, from values all marked valid, or by
 * parsing a byte packet.
 */
package com.brirevia.baumj11.beehiveheaven;

public class UserData {
    /**
     * Bit masks tested against the status byte data[1].
     */
    private final byte DATA_READY = 0x01;
    private final byte DATA_WE_V = 0x04;
    private final byte DATA_TEMP_V = 0x08;
    private final byte DATA_HUM_V = 0x10;

    public boolean temp_v, hum_v, we_v, ready;
    public double temp, we;
    public int bat, hum;

    public UserData(double temp, double we, int hum, int bat, boolean temp_v, boolean we_v, boolean hum_v, boolean ready) {
        this.temp = temp;
        this.we = we;
        this.hum = hum;
        this.bat = bat;

        this.temp_v = temp_v;
        this.hum_v = hum_v;
        this.we_v = we_v;
        this.ready = ready;
    }

    public UserData(int temp, double we, int hum, int bat) {
        this.temp = temp;
        this.we = we;
        this.hum = hum;
        this.bat = bat;

        this.temp_v = true;
        this.hum_v = true;
        this.we_v = true;
        this.ready = true;
    }

    /**
     * Needs at least 10 bytes starting with 0xaf; otherwise every flag stays false and bat stays
     * 0. Bytes 2 to 5 hold the big-endian unsigned weight count, 6 to 7 a signed temperature in
     * tenths, 8 humidity and 9 battery.
     */
    public UserData(byte[] data) {
        this.temp_v = false;
        this.hum_v = false;
        this.we_v = false;
        this.ready = false;
        bat = 0;
        if(data.length < 10) return;
        if(data[0] != (byte)0xaf) return;
        //data ready
        if((data[1] & DATA_READY) == DATA_READY) this.ready = true;
        //weight valid
        if((data[1] & DATA_WE_V) == DATA_WE_V) this.we_v = true;
        //temp valid
        if((data[1] & DATA_TEMP_V) == DATA_TEMP_V) this.temp_v = true;
        //humidity valid
        if((data[1] & DATA_HUM_V) == DATA_HUM_V) this.hum_v = true;

        //calculate weight
        long weight_int32 = (((long)(data[2] & 0xff) << 24) | ((long)(data[3] & 0xff) << 16) | ((long)(data[4] & 0xff) << 8) | ((long)(data[5] & 0xff)));
        // Truncates to two decimals: a count of 1000000 gives 25.0977 - 20.7413 = 4.3564, times
        // 100 is 435.64, cast to 435, divided by 100 gives 4.35.
        this.we = (int)(100 * ((double)weight_int32 * 2.50977e-05 - 20.7413)) / (double)100;

        int temperature_int16 = 0;
        //negative
        if((data[6] & (byte)0x80) != 0)
            temperature_int16 = (((data[6] & 0xff) << 8) | (data[7] & 0xff) | 0xffff0000);
        else
            temperature_int16 = (((data[6] & 0xff) << 8) | (data[7] & 0xff));

        this.temp = (double)temperature_int16 / 10;

        // Masking reads the byte as unsigned, 0 to 255.
        this.hum = data[8] & 0xff;
        this.bat = data[9] & 0xff;
    }
}
