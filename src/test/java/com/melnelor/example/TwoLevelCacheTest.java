/*
 * Checks one cache on a single instance against Redis keys under levels:two:. Reads try the local
 * copy before Redis and fill the local copy from Redis. Writes go to both levels, and evict and
 * clear remove from both.
 */
package com.melnelor.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

class TwoLevelCacheTest {

    @Test
    void readsLocalCopyFirstThenRedisAndWritesBoth() {
        try (ConfigurableApplicationContext context = ExampleApplication.standalone("spring.application.name=levels")) {
            Cache cache = context.getBean(CacheManager.class).getCache("two");
            RedisTemplate<Object, Object> redis = ExampleApplication.redisTemplate(context);

            redis.opsForValue().set("levels:two:read", "from redis");
            // A local miss falls through to Redis and keeps the value locally, so the entry stays
            // readable after its Redis key is deleted.
            assertThat(cache.get("read").get()).isEqualTo("from redis");
            redis.delete("levels:two:read");
            assertThat(cache.get("read").get()).isEqualTo("from redis");

            // putIfAbsent returns null when it stores and the existing wrapper otherwise; after
            // the second call Redis still holds "first".
            assertThat(cache.putIfAbsent("absent", "first")).isNull();
            assertThat(cache.putIfAbsent("absent", "second").get()).isEqualTo("first");
            assertThat(redis.opsForValue().get("levels:two:absent")).isEqualTo("first");

            AtomicInteger loads = new AtomicInteger();
            // The loader runs only on a miss, so the counter stays at 1 on the second call.
            assertThat(cache.get("loaded", () -> "loaded " + loads.incrementAndGet())).isEqualTo("loaded 1");
            assertThat(cache.get("loaded", () -> "loaded " + loads.incrementAndGet())).isEqualTo("loaded 1");
            assertThat(redis.opsForValue().get("levels:two:loaded")).isEqualTo("loaded 1");

            cache.put("put", "v");
            // With the Redis key gone the local copy still answers; the next put writes Redis
            // again.
            redis.delete("levels:two:put");
            assertThat(cache.get("put").get()).isEqualTo("v");
            cache.put("put", "w");
            assertThat(redis.opsForValue().get("levels:two:put")).isEqualTo("w");

            cache.evict("put");
            assertThat(redis.hasKey("levels:two:put")).isFalse();
            assertThat(cache.get("put")).isNull();

            // Clear removes every Redis key of this cache and the local copies, so even the
            // earlier "absent" entry is gone.
            cache.clear();
            assertThat(redis.keys("levels:two:*")).isEmpty();
            assertThat(cache.get("absent")).isNull();
        }
    }
}
