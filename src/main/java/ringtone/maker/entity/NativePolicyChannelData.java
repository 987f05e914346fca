/*
 * Wraps a list of per-channel native ad publisher policies as a plain data holder.
 */
package ringtone.maker.entity;

import java.util.List;

public class NativePolicyChannelData {

    public List<NativePolicyChannelEntity> entities;

}
