/*
 * Receives clean-cache messages from Redis pub/sub and drops the matching entries from this
 * process's in-memory caches. The body is read back with the template's value serializer, so the
 * sender must serialize with the same one. The decoded message then goes to the cache manager,
 * which routes it by cache name.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.RedisTemplate;

public class CleanCacheMessageListener implements MessageListener {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private RedisTemplate<Object, Object> redisTemplate;

	private JuliaCacheManager cacheManager;

	public CleanCacheMessageListener(RedisTemplate<Object, Object> redisTemplate, JuliaCacheManager cacheManager) {
		this.redisTemplate = redisTemplate;
		this.cacheManager = cacheManager;
	}

	@Override
	public void onMessage(Message message, byte[] pattern) {
		// The cast only succeeds for bodies that CleanCacheMessageSender publishes through a
		// template with the same value serializer.
		CleanCacheMessage msg = (CleanCacheMessage) redisTemplate.getValueSerializer().deserialize(message.getBody());

		logger.debug("recevice a redis message from channel [{}], go to clear local cache [{}]: key = [{}]", new String(message.getChannel()), msg.getTargetcacheName(), msg.getKey());

		cacheManager.clearLocal(msg.getSourceCacheGuid(), msg.getTargetcacheName(), msg.getKey());
	}

	public void setRedisTemplate(RedisTemplate<Object, Object> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	public void setCacheManager(JuliaCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

}
