package tasks;

/** Told that a task was canceled. */
public interface TerminalListener {
    void cancel();
}
