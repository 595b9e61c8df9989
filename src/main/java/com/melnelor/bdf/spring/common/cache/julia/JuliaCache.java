/*
 * Two-level cache that puts an in-memory ConcurrentMapCache in front of the Redis cache it
 * inherits. Reads try memory first and copy Redis hits into memory. Writes, evictions and clears
 * change Redis first, then publish a clean message tagged with this instance's GUID, then update
 * memory. Other instances receive that message and drop their local copy through clearLocal. The
 * sender recognizes its own GUID and keeps its fresh value.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.lang.Nullable;

public class JuliaCache extends RedisCache {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Random for each instance, so clearLocal can tell the messages this instance sent itself.
	 */
	private String guid;

	private ConcurrentMapCache memoryCache;

	private CleanCacheMessageSender messageSender;

	public JuliaCache(String cacheName, RedisCacheWriter redisCacheWriter, RedisCacheConfiguration redisCacheConfiguration, CleanCacheMessageSender messageSender) {
		super(cacheName, redisCacheWriter, redisCacheConfiguration);
		this.guid = UUID.randomUUID().toString();
		// The memory level follows the same null-value rule as the Redis configuration.
		this.memoryCache = new ConcurrentMapCache(cacheName, redisCacheConfiguration.getAllowCacheNullValues());
		this.messageSender = messageSender;
	}

	@Override
	public Cache.ValueWrapper get(Object key) {
		if (key == null) {
			return null;
		}

		Cache.ValueWrapper value = memoryCache.get(key);
		if (value != null) {
			logger.debug("get data from local cache [{}]: key = [{}]", getName(), key);
			return value;
		}
		logger.debug("get data from redis cache [{}]: key = [{}]", getName(), key);
		value = super.get(key);
		if (value != null) {
			logger.debug("put data to local cache [{}]: key = [{}]", getName(), key);
			// Only the unwrapped value is stored; the memory cache wraps it again on later reads.
			memoryCache.put(key, value.get());
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	@Nullable
	public <T> T get(Object key, @Nullable Class<T> type) {
		Cache.ValueWrapper wrapper = get(key);
		return wrapper != null ? (T) wrapper.get() : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Nullable
	public <T> T get(Object key, Callable<T> valueLoader) {

		if (key == null) {
			return null;
		}

		// Goes through the two-level get, so a memory hit never reaches Redis or the loader.
		Cache.ValueWrapper valueWrapper = get(key);
		if (valueWrapper == null) {
			// re-check under the key lock so only one caller loads the value
			synchronized (key) {
				valueWrapper = get(key);
				if (valueWrapper == null) {
					return (T) super.get(key, valueLoader);
				}
			}
		}

		return (T) valueWrapper.get();
	}

	@Override
	public void put(Object key, @Nullable Object value) {
		if (key == null) {
			return;
		}
		// With null values disallowed, putting null acts as an eviction on both levels and on the
		// other instances.
		if (value == null && !isAllowNullValues()) {
			evict(key);
			return;
		}

		logger.debug("put data to redis cache [{}]: key = [{}]", getName(), key);
		super.put(key, value);
		// Other instances drop their copy and reload it from Redis on their next read. This
		// instance ignores its own message, so its local put below stays.
		sendMessage(key);
		logger.debug("put data to local cache [{}]: key = [{}]", getName(), key);
		memoryCache.put(key, value);
	}

	@Override
	@Nullable
	public Cache.ValueWrapper putIfAbsent(Object key, @Nullable Object value) {
		if (key == null) {
			return null;
		}

		Cache.ValueWrapper prevValue;
		synchronized (key) {
			prevValue = get(key);
			// Redis, the message and memory are only touched when neither level had the key; a
			// null return means no earlier value was seen.
			if (prevValue == null) {
				logger.debug("put data to redis cache [{}] if absent: key = [{}]", getName(), key);
				super.putIfAbsent(key, value);
				sendMessage(key);
				memoryCache.putIfAbsent(key, value);
			}
		}

		return prevValue;
	}

	@Override
	public void evict(Object key) {
		if (key == null) {
			return;
		}

		logger.debug("delete data from redis cache [{}]: key = [{}]", getName(), key);
		super.evict(key);
		sendMessage(key);
		logger.debug("delete data from local cache [{}]: key = [{}]", getName(), key);
		memoryCache.evict(key);
	}

	@Override
	public void clear() {
		logger.debug("delete all datas in redis cache [{}] ", getName());
		super.clear();
		// A null key tells receivers to clear their whole local cache rather than one entry.
		sendMessage(null);
		logger.debug("delete all datas in local cache [{}]", getName());
		memoryCache.clear();
	}

	/**
	 * Runs for messages from the channel and only touches memory, because the sending instance has
	 * already changed Redis. A null key clears every local entry; any other key evicts just that
	 * one.
	 */
	public void clearLocal(String sourceGuid, Object key) {
		// messages sent by this instance itself are ignored
		if (guid.equals(sourceGuid)) {
			return;
		}
		if (key == null) {
			logger.debug("clear local cache [{}]", getName());
			memoryCache.clear();
		} else {
			logger.debug("delete data from local cache [{}]: key = [{}]", getName(), key);
			memoryCache.evict(key);
		}
	}

	private void sendMessage(Object key) {
		// With no sender, other instances are not told about the change and keep whatever copy
		// they hold locally.
		if (messageSender != null) {
			messageSender.sendMessage(new CleanCacheMessage(guid, getName(), key));
		}

	}

}
