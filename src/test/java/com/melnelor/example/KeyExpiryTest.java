/*
 * Checks that Redis key-expiry notifications reach only RedisKeyExpirable beans whose supported
 * check accepts the key, and only for keys under the dascTokenRefresh: prefix. The context holds
 * just the auto-configuration and two recording beans that accept keys by suffix.
 */
package com.melnelor.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.RedisTemplate;

import com.melnelor.bdf.spring.common.cache.redis.RedisKeyExpirable;
import com.melnelor.config.JuliaCacheAutoConfiguration;

class KeyExpiryTest {

    static class Recorder implements RedisKeyExpirable {

        final String suffix;

        /**
         * A thread-safe list is used because expiry callbacks arrive on a listener thread while
         * the test thread reads the list.
         */
        final List<String> expired = new CopyOnWriteArrayList<>();

        Recorder(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public boolean supported(String redisKey) {
            return redisKey.endsWith(suffix);
        }

        @Override
        public void keyExpired(String redisKey) {
            expired.add(redisKey);
        }
    }

    @Test
    void expiredKeysUnderThePrefixReachTheSupportingBeans() {
        Recorder yes = new Recorder(":yes");
        Recorder no = new Recorder(":no");
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(JuliaCacheAutoConfiguration.class))
                .withPropertyValues("spring.application.name=expiry", "spring.redis.host=127.0.0.1", "spring.redis.port=16400")
                .withBean("yes", RedisKeyExpirable.class, () -> yes).withBean("no", RedisKeyExpirable.class, () -> no)
                .run(context -> {
                    RedisTemplate<Object, Object> redis = ExampleApplication.redisTemplate(context);
                    // outside:yes matches a suffix but lies outside the prefix, and
                    // dascTokenRefresh:other is inside the prefix but matches neither recorder, so
                    // only the third key may be delivered, and only to yes.
                    List<Object> keys = Arrays.asList("outside:yes", "dascTokenRefresh:other", "dascTokenRefresh:yes");
                    keys.forEach(key -> redis.opsForValue().set(key, "v", Duration.ofSeconds(1)));
                    // Waits until all three keys have expired and at least one notification has
                    // come, then pauses so that a stray late notification would still show up in
                    // the exact assertions.
                    OtherInstancesTest.await(() -> redis.countExistingKeys(keys) == 0 && !yes.expired.isEmpty());
                    Thread.sleep(200);
                    assertThat(yes.expired).containsExactly("dascTokenRefresh:yes");
                    assertThat(no.expired).isEmpty();
                });
    }
}
