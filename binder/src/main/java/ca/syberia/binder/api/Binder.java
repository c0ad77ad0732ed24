/*
 * Extends CoreBinder with a lookup of the Responsible for a channel record.
 */
package ca.syberia.binder.api;

import ca.syberia.response.Responsible;

public interface Binder extends CoreBinder
{
    public Responsible getResponsible(ChannelRecord channelRecord) throws Exception;
}
