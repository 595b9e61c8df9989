/*
 * Spring Boot host for the tests, plus a demo main that runs two application instances against the
 * same Redis. standalone starts a context with connection defaults that caller properties can
 * override. redisTemplate hands tests the raw template for checking keys. main shows a put and an
 * evict on the first instance dropping the second instance's local copy, and prints the TTL that a
 * resolved "#ttl" name gave. It then sets a short-lived key and waits for the expiry callback.
 */
package com.melnelor.example;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Two instances of one application on the standalone Redis of src/test/redis.sh.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) throws InterruptedException {
        // Both instances keep the default application name, so they read and write the same Redis
        // keys.
        try (ConfigurableApplicationContext first = standalone("example.instance=first");
             ConfigurableApplicationContext second = standalone("example.instance=second")) {
            ExampleService one = first.getBean(ExampleService.class);
            ExampleService two = second.getBean(ExampleService.class);
            // creating a cache clears its keys: create it in both instances before use
            first.getBean(CacheManager.class).getCache("greetings");
            second.getBean(CacheManager.class).getCache("greetings");
            show("before", one, two);
            one.update("k", "updated by first");
            // Pause so the second instance can react to the update before both values are printed.
            Thread.sleep(200);
            show("after first updated k", one, two);
            one.evict("k");
            Thread.sleep(200);
            show("after first evicted k", one, two);

            one.token("alice", 30);
            RedisTemplate<Object, Object> redis = redisTemplate(first);
            System.out.println("TTL that tokens#ttl gave julia-example:tokens:alice: " + redis.getExpire("julia-example:tokens:alice") + " s");

            // The key lies under the dascTokenRefresh: prefix that expiry notifications cover; the
            // wait is capped at 10 s so main still ends if no notification arrives.
            redis.opsForValue().set("dascTokenRefresh:example", "x", Duration.ofSeconds(1));
            first.getBean(ExpiredKeyPrinter.class).expired.await(10, TimeUnit.SECONDS);
        }
    }

    private static void show(String when, ExampleService one, ExampleService two) {
        System.out.println(when + ": first gets [" + one.find("k") + "], second gets [" + two.find("k") + "]");
    }

    /**
     * Later properties overwrite the defaults set first, so a caller can replace the application
     * name, which becomes the key prefix.
     */
    static ConfigurableApplicationContext standalone(String... properties) {
        return new SpringApplicationBuilder(ExampleApplication.class)
                .properties("spring.application.name=julia-example", "spring.redis.host=127.0.0.1", "spring.redis.port=16400",
                        "spring.main.banner-mode=off")
                .properties(properties).run();
    }

    @SuppressWarnings("unchecked")
    static RedisTemplate<Object, Object> redisTemplate(ConfigurableApplicationContext context) {
        return context.getBean("redisTemplate", RedisTemplate.class);
    }
}
