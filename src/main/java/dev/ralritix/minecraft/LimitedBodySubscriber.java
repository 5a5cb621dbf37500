/*
 * Buffers an HTTP response body in memory up to a byte cap and hands the result out as the future
 * from getBody. The publisher calls onSubscribe, then onNext for each batch, then onComplete or
 * onError. Whichever comes first of a cap breach, an error or completion settles the future.
 */
package dev.ralritix.minecraft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

/**
 * Collects a response body of at most limit bytes. A longer body cancels the rest of the exchange
 * and fails the response, so the caller treats it as unavailable.
 */
final class LimitedBodySubscriber implements HttpResponse.BodySubscriber<byte[]> {
    private final int limit;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final CompletableFuture<byte[]> result = new CompletableFuture<>();
    private Flow.Subscription subscription;

    LimitedBodySubscriber(int limit) {
        this.limit = limit;
    }

    @Override
    public CompletionStage<byte[]> getBody() {
        return result;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        this.subscription = subscription;
        // Demand is unbounded, so the cap is kept by the size check in onNext rather than by
        // backpressure.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(List<ByteBuffer> buffers) {
        // After a breach the future is already done, so any buffers that are still delivered are
        // discarded.
        if (result.isDone()) {
            return;
        }
        for (ByteBuffer buffer : buffers) {
            // The check runs before copying, so the body never passes limit: with limit 10 and 8
            // bytes held, a 3-byte buffer fails while a 2-byte one fits exactly.
            if (body.size() + buffer.remaining() > limit) {
                subscription.cancel();
                result.completeExceptionally(new IOException("The response body exceeds " + limit + " bytes."));
                return;
            }
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            body.write(bytes, 0, bytes.length);
        }
    }

    @Override
    public void onError(Throwable failure) {
        result.completeExceptionally(failure);
    }

    @Override
    public void onComplete() {
        // Completing a future that has already failed has no effect, so a breach stays a failure.
        result.complete(body.toByteArray());
    }
}
