/*
 * Groups the publisher policies that apply to one channel, named by id.
 */
package ringtone.maker.entity;

import java.util.List;

public class NativePolicyChannelEntity {
    public String id;
    public List<NativePolicyPublisherEntity> entities;
}
