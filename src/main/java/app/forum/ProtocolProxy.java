package app.forum;

import app.job.ProtocolUtils;

/** The message types the forum code sends under. */
public final class ProtocolProxy {

    private ProtocolProxy() {
    }

    /** The type of a forum message the user sends: base 9, subtype 104 (the forum messages MessagesSyncTask keeps). */
    public static int getSendVtype() {
        return ProtocolUtils.combineBytes(9, 104);
    }
}
