package app.forum;

/** A subscription whose subscribe commands go out marked enabled (Job.enabled). */
public abstract class SpecialStore extends ReceiveStore {
}
