package com.melnelor.bdf.spring.common.cache.redis;

/**
 * Redis缓存过期接口
 *
 */
public interface RedisKeyExpirable {
    /**
     * 是否支持该redis key的过期处理
     *
     * @param redisKey
     * @return
     */
    boolean supported(String redisKey);

    /**
     * 处理该redis key的过期处理
     *
     * @param redisKey
     */
    void keyExpired(String redisKey);
}
