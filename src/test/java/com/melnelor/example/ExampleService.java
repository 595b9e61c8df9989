/*
 * Cached service that the tests drive. find reads through "greetings", and update and evict write
 * and remove entries of that cache. token caches under a name whose TTL a resolver reads from its
 * argument. loads counts real executions of find, so it shows how many calls missed the cache.
 */
package com.melnelor.example;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class ExampleService {

    private final AtomicInteger loads = new AtomicInteger();

    @Value("${example.instance:example}")
    private String instance;

    @Cacheable("greetings")
    public String find(String key) {
        loads.incrementAndGet();
        return "value of " + key + " loaded by " + instance;
    }

    /**
     * The key is named explicitly because with two parameters the default key would combine both,
     * and update would then miss find's entries.
     */
    @CachePut(cacheNames = "greetings", key = "#key")
    public String update(String key, String value) {
        return value;
    }

    @CacheEvict("greetings")
    public void evict(String key) {
    }

    @Cacheable(cacheNames = "tokens#ttl", key = "#user", cacheResolver = "spelSupportNamedCacheResolver")
    public String token(String user, long ttl) {
        return "token of " + user;
    }

    public int loads() {
        return loads.get();
    }
}
