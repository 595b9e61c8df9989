/*
 * Publishes each CleanCacheMessage on one fixed Redis channel through convertAndSend. That call
 * serializes the message with the template's value serializer, so listeners must use a matching
 * serializer to read it.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class CleanCacheMessageSender {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private RedisTemplate<Object, Object> redisTemplate;

	private String channelName;

	public CleanCacheMessageSender(RedisTemplate<Object, Object> redisTemplate, String channelName) {
		this.redisTemplate = redisTemplate;
		this.channelName = channelName;
	}

	public void sendMessage(CleanCacheMessage message) {
		logger.debug("send clear cache message : sourceCacheGuid=[{}], cacheName=[{}], cacheKey=[{}], cacheId=[{}]", message.getSourceCacheGuid(), message.getTargetcacheName(),
				message.getKey());

		redisTemplate.convertAndSend(channelName, message);
	}

}
