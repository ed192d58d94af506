package com.brirevia.baumj11.beehiveheaven;

/**
 * Plain copy of UserData's fields with no constants or constructors, used as the Gson shape for
 * each saved record.
 */
public class UserDataSimple {
    public double temp;
    public boolean temp_v;

    public  double we;
    public boolean we_v;

    public int hum;
    public boolean hum_v;

    public int bat;

    public boolean ready;
}
