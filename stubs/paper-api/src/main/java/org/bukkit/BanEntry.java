// Stand-in for the Paper API: one entry of a ban list.
package org.bukkit;

import java.util.Date;

public final class BanEntry<T> {
    private final T target;
    private final String reason, source;
    private final Date created, expiration;

    public BanEntry(T target, String reason, String source, Date created, Date expiration) {
        this.target = target;
        this.reason = reason;
        this.source = source;
        this.created = created;
        this.expiration = expiration;
    }

    public T getBanTarget() { return target; }
    public String getReason() { return reason; }
    public String getSource() { return source; }
    public Date getCreated() { return created; }
    /** Null for a ban that never expires. */
    public Date getExpiration() { return expiration; }
}
