/*
 * Runs two instances with the same application name, so both share Redis keys under "instances:",
 * and checks that clear, put and evict on one drop the other's local copy. await polls a condition
 * every 50 ms and fails the test after 10 s, because cross-instance messages arrive
 * asynchronously.
 */
package com.melnelor.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;

class OtherInstancesTest {

    @Test
    void clearPutAndEvictDropTheOtherInstancesLocalCopy() {
        try (ConfigurableApplicationContext first = ExampleApplication.standalone("spring.application.name=instances");
             ConfigurableApplicationContext second = ExampleApplication.standalone("spring.application.name=instances")) {
            Cache one = first.getBean(CacheManager.class).getCache("shared");
            one.put("k", "v1");
            // creating the cache on the second instance clears it there, in Redis and on the first instance
            Cache two = second.getBean(CacheManager.class).getCache("shared");
            await(() -> one.get("k") == null);

            one.put("k", "v1");
            // two has no local copy yet, so it reads v1 from Redis and keeps it locally; the v2
            // put must then reach two as a message rather than as a Redis read.
            assertThat(two.get("k").get()).isEqualTo("v1");
            one.put("k", "v2");
            await(() -> "v2".equals(two.get("k").get()));
            // an instance ignores its own messages: its local copy stays
            ExampleApplication.redisTemplate(first).delete("instances:shared:k");
            assertThat(one.get("k").get()).isEqualTo("v2");

            one.evict("k");
            await(() -> two.get("k") == null);
        }
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a failed poll, so a condition that is already
            // true never fails.
            assertThat(System.currentTimeMillis()).as("condition not met in 10 s").isLessThan(end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
