/*
 * Wraps a list of per-placement native ad clickability policies.
 */
package ringtone.maker.entity;

import java.util.List;

public class NativePolicyData {
    public List<NativePolicyEntity> entities;
}
