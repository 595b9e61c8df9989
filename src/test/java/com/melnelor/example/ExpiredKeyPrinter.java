/*
 * Expiry callback for the demo: it accepts every key it is offered, prints which instance was
 * told, and releases the latch that main waits on.
 */
package com.melnelor.example;

import java.util.concurrent.CountDownLatch;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.melnelor.bdf.spring.common.cache.redis.RedisKeyExpirable;

@Component
public class ExpiredKeyPrinter implements RedisKeyExpirable {

    /**
     * Counts down only once; later expiries still print, but nothing waits on them.
     */
    final CountDownLatch expired = new CountDownLatch(1);

    @Value("${example.instance:example}")
    private String instance;

    @Override
    public boolean supported(String redisKey) {
        return true;
    }

    @Override
    public void keyExpired(String redisKey) {
        System.out.println(instance + " was told that this key expired: " + redisKey);
        expired.countDown();
    }
}
