/*
 * Checks start-up of the caching library inside the example host. With a standalone Redis it
 * registers a JuliaCacheManager, the spelSupportNamedCacheResolver bean and a running listener
 * container, and it caches under application name, cache name and key. With no Redis properties
 * none of these beans exist. Plain sentinel, password-protected sentinel and cluster settings each
 * start and cache. A sentinel or cluster node listed without a port aborts start-up with a
 * BusinessException that names the property and the bad entry.
 */
package com.melnelor.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.spring.common.cache.julia.JuliaCacheManager;
import com.melnelor.bdf.spring.common.cache.julia.SpelSupportNamedCacheResolver;

class StartTest {

    @Test
    void hostStartsTheLibraryAndCachesInRedis() {
        try (ConfigurableApplicationContext context = ExampleApplication.standalone("spring.application.name=start")) {
            assertThat(context.getBean(CacheManager.class)).isInstanceOf(JuliaCacheManager.class);
            assertThat(context.getBean("spelSupportNamedCacheResolver")).isInstanceOf(SpelSupportNamedCacheResolver.class);
            assertThat(context.getBean(RedisMessageListenerContainer.class).isRunning()).isTrue();
            ExampleService service = context.getBean(ExampleService.class);
            // The second find is served from the cache, so the method body ran once and the entry
            // landed under start:greetings:k.
            assertThat(service.find("k")).isEqualTo(service.find("k"));
            assertThat(service.loads()).isEqualTo(1);
            assertThat(ExampleApplication.redisTemplate(context).hasKey("start:greetings:k")).isTrue();
        }
    }

    @Test
    void withoutRedisModeNothingIsCreated() {
        // Built without standalone, so no Redis host or port is set; the library stays inactive
        // while the application still starts.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class).run()) {
            assertThat(context.getBeansOfType(JuliaCacheManager.class)).isEmpty();
            assertThat(context.containsBean("spelSupportNamedCacheResolver")).isFalse();
        }
    }

    @Test
    void sentinelAndClusterEachStartAndCache() {
        // The rows are plain sentinel, sentinel with separate sentinel and data passwords, and a
        // three-node cluster with a redirect limit.
        String[][] modes = {
                {"spring.redis.sentinel.master=mymaster", "spring.redis.sentinel.nodes=127.0.0.1:16401"},
                {"spring.redis.sentinel.master=securemaster", "spring.redis.sentinel.nodes=127.0.0.1:16403",
                        "spring.redis.sentinel.password=sentinel-secret", "spring.redis.password=data-secret"},
                {"spring.redis.cluster.nodes=127.0.0.1:17100,127.0.0.1:17101,127.0.0.1:17102", "spring.redis.cluster.max-redirects=3"}};
        for (String[] mode : modes) {
            try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                    .properties("spring.application.name=modes").properties(mode).run()) {
                JedisConnectionFactory factory = context.getBean(JedisConnectionFactory.class);
                // The reference comparison treats the last row as the cluster case and checks that
                // the factory was built in the matching mode.
                assertThat(mode != modes[2] ? factory.getSentinelConfiguration() : factory.getClusterConfiguration()).isNotNull();
                context.getBean(ExampleService.class).find("k");
                assertThat(ExampleApplication.redisTemplate(context).hasKey("modes:greetings:k")).isTrue();
            }
        }
    }

    @Test
    void nodeWithoutPortStopsStartUp() {
        // Each node list has one valid entry and one entry without a port; start-up fails on the
        // bad entry, which the root-cause message repeats.
        assertThatThrownBy(() -> new SpringApplicationBuilder(ExampleApplication.class)
                .properties("spring.application.name=bad", "spring.redis.sentinel.master=mymaster",
                        "spring.redis.sentinel.nodes=127.0.0.1:16401,localhost").run())
                .hasRootCauseInstanceOf(BusinessException.class)
                .hasRootCauseMessage("检测到配置错误!请确认spring.redis.sentinel.nodes：localhost是否正确");
        assertThatThrownBy(() -> new SpringApplicationBuilder(ExampleApplication.class)
                .properties("spring.application.name=bad", "spring.redis.cluster.nodes=127.0.0.1:17100,redis-node").run())
                .hasRootCauseInstanceOf(BusinessException.class)
                .hasRootCauseMessage("检测到配置错误!请确认spring.redis.cluster.nodes：redis-node是否正确");
    }
}
