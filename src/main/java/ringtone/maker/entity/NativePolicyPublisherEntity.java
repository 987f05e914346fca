/*
 * Holds a demand name, empty by default, and four flags that default to true.
 */
package ringtone.maker.entity;

public class NativePolicyPublisherEntity {

    public String demand = "";
    public boolean gp = true;
    public boolean ad = true;
    public boolean app = true;
    public boolean thr = true;

}
