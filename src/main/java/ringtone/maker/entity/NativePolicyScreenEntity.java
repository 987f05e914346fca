/*
 * Holds four integer settings, each defaulting to 120.
 */
package ringtone.maker.entity;

public class NativePolicyScreenEntity {

    public int gp = 120;
    public int ad = 120;
    public int app = 120;
    public int thr = 120;

}
