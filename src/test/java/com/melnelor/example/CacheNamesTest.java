package com.melnelor.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

class CacheNamesTest {

    @Test
    void namesGiveTtlPrefixAndClearOnCreation() {
        try (ConfigurableApplicationContext context = ExampleApplication.standalone("spring.application.name=names")) {
            CacheManager cacheManager = context.getBean(CacheManager.class);
            RedisTemplate<Object, Object> redis = ExampleApplication.redisTemplate(context);

            cacheManager.getCache("ttl#20").put("k", "v");
            assertThat(redis.getExpire("names:ttl:k")).isBetween(1L, 20L);

            cacheManager.getCache("!G!global").put("k", "v");
            assertThat(redis.keys("*global*")).containsExactly("!G!global::k");

            redis.opsForValue().set("names:old:k", "v");
            cacheManager.getCache("old");
            assertThat(redis.hasKey("names:old:k")).isFalse();
        }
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
            context.getBean(ExampleService.class).token("alice", 30);
            assertThat(ExampleApplication.redisTemplate(context).getExpire("spel:tokens:alice")).isBetween(1L, 30L);
        }
    }
}
