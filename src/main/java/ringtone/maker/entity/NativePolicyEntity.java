/*
 * Names a policy by id and holds four clickability switches, each true unless set otherwise.
 */
package ringtone.maker.entity;

public class NativePolicyEntity {
    public String id;
    public boolean title_enable = true;
    public boolean description_enable = true;
    public boolean main_image_enable = true;
    public boolean icon_image_enable = true;
}
