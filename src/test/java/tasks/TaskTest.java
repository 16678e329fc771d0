package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class TaskTest {
    private static final Executor DIRECT = Runnable::run;

    @Test
    public void continuationFollowsTheTaskItReturns() {
        CompletionSource<Integer> first = new CompletionSource<>();
        CompletionSource<String> inner = new CompletionSource<>();
        Task<String> next = first.continueWithTask(DIRECT, t -> inner);
        List<String> seen = new ArrayList<>();
        next.addOnCompleteListener(t -> seen.add(t.getResult()));

        first.setResult(1);
        assertFalse(next.isComplete());
        inner.setResult("done");
        assertTrue(next.isSuccessful());
        assertEquals(List.of("done"), seen);
    }

    @Test
    public void failureAndCancelPassThroughTheContinuation() {
        CompletionSource<Integer> first = new CompletionSource<>();
        IllegalStateException boom = new IllegalStateException("boom");
        Task<Object> failed = first.continueWithTask(DIRECT, t -> { throw new TaskExecutionException(boom); });
        Task<Object> nothing = first.continueWithTask(DIRECT, t -> null);
        CompletionSource<Object> canceledInner = new CompletionSource<>();
        Task<Object> canceled = first.continueWithTask(DIRECT, t -> canceledInner);
        first.setResult(1);
        canceledInner.setCanceled();

        assertSame(boom, failed.getException());
        assertTrue(nothing.getException() instanceof NullPointerException);
        assertTrue(canceled.isCanceled());
    }

    @Test
    public void listenersAddedAfterCompletionRunOnceAndOnlyForTheirOutcome() {
        CompletionSource<String> source = new CompletionSource<>();
        source.setException(new RuntimeException("x"));
        List<String> calls = new ArrayList<>();
        source.addSuccessListener(DIRECT, r -> calls.add("success"));
        source.addFailureListener(DIRECT, e -> calls.add("failure " + e.getMessage()));
        source.addCanceledListener(DIRECT, () -> calls.add("canceled"));
        source.addOnCompleteListener(t -> calls.add("complete"));
        assertEquals(List.of("failure x", "complete"), calls);
    }
}
