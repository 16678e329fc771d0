package app.job;

/**
 * Sub-types of the server objects whose changes (bus message 66, arg1: the sub-type) refresh the pages of users and
 * elements: the reminder and the attention mark set on a user, the groups' change log, the read marks of the forums.
 */
public final class StatusRequest {

    /** Reminders set on users (keyed by user id: unix time; "xmsg" + id: the reminder's text). */
    public static final int OBJECT_TYPE_REMINDER = 36;
    /** Attention marks set on users (keyed by user id: "colour;text"). */
    public static final int OBJECT_TYPE_ATTENTION = 37;
    /** The change log of the groups, channels and services (memberships and their settings). */
    public static final int OBJECT_TYPE_CHANGE_LOG = 335;
    /** The read state of the forums (unread counters of the channels). */
    public static final int OBJECT_TYPE_FORUM_READ = 333;

    private StatusRequest() {
    }
}
