/*
 * Checks how cache names map to Redis keys and expiry on the local standalone Redis, reading keys
 * back through the context's RedisTemplate. A plain name gives keys of application name, cache
 * name and entry key joined by colons. A "#n" suffix sets a TTL in seconds, and a "!G!" name skips
 * the application prefix. Creating a cache wipes its old keys unless that is turned off. The
 * second test has the SpEL-aware resolver take the TTL from a method argument.
 */
package com.melnelor.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

import com.melnelor.bdf.spring.common.cache.julia.CleanCacheMessageSender;
import com.melnelor.bdf.spring.common.cache.julia.JuliaCacheManager;

class CacheNamesTest {

    @Test
    void namesGiveTtlPrefixAndClearOnCreation() {
        try (ConfigurableApplicationContext context = ExampleApplication.standalone("spring.application.name=names")) {
            CacheManager cacheManager = context.getBean(CacheManager.class);
            RedisTemplate<Object, Object> redis = ExampleApplication.redisTemplate(context);

            cacheManager.getCache("ttl#20").put("k", "v");
            // getExpire reports seconds, and the lower bound of 1 allows for time spent since the
            // put; "#20" is stripped from the name, so the key reads names:ttl:k.
            assertThat(redis.getExpire("names:ttl:k")).isBetween(1L, 20L);

            cacheManager.getCache("!G!global").put("k", "v");
            // A global name keeps its "!G!" text and uses the default "::" separator, with no
            // application prefix.
            assertThat(redis.keys("*global*")).containsExactly("!G!global::k");
            // A manager built by hand with a 40 s default entry TTL shows that a global cache
            // without "#n" falls back to that default.
            JuliaCacheManager configured = new JuliaCacheManager(RedisCacheWriter.nonLockingRedisCacheWriter(context.getBean(JedisConnectionFactory.class)),
                    RedisCacheConfiguration.defaultCacheConfig().entryTtl(Duration.ofSeconds(40)), new CleanCacheMessageSender(redis, "names"));
            configured.getCache("!G!configured").put("k", "v");
            assertThat(redis.getExpire("!G!configured::k")).isBetween(1L, 40L);

            // Seeds a stale key so that creating cache "old" can be seen wiping it.
            redis.opsForValue().set("names:old:k", "v");
            cacheManager.getCache("old");
            assertThat(redis.hasKey("names:old:k")).isFalse();
        }
        // globalKeyPrefix replaces the application name as prefix, and with clearing off the
        // seeded key survives next to the new entry.
        try (ConfigurableApplicationContext context = ExampleApplication.standalone("spring.application.name=names",
                "spring.cache.julia.globalKeyPrefix=custom", "spring.cache.julia.clearWhenCreateCache=false")) {
            RedisTemplate<Object, Object> redis = ExampleApplication.redisTemplate(context);
            redis.opsForValue().set("custom:kept:old", "v");
            context.getBean(CacheManager.class).getCache("kept").put("k", "v");
            assertThat(redis.keys("custom:kept:*")).containsExactlyInAnyOrder("custom:kept:old", "custom:kept:k");
        }
    }

    @Test
    void spelNameTakesTheTtlFromTheArgument() {
        try (ConfigurableApplicationContext context = ExampleApplication.standalone("spring.application.name=spel")) {
            // The name "tokens#ttl" takes its TTL from the method's ttl argument, here 30 s, and
            // the key from the user argument.
            context.getBean(ExampleService.class).token("alice", 30);
            assertThat(ExampleApplication.redisTemplate(context).getExpire("spel:tokens:alice")).isBetween(1L, 30L);
        }
    }
}
