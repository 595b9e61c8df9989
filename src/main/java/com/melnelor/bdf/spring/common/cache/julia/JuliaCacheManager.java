/*
 * Cache manager that builds JuliaCache instances and keeps its own name-to-cache map, so incoming
 * clean messages reach the right cache. A requested name may carry a suffix after '#' giving a TTL
 * in seconds. The part before '#' is both the map key and the cache's name. Redis keys get a
 * prefix built from an optional global prefix plus the cache name, unless the name starts with the
 * disable mark. getCache creates caches on first use; initializeCaches rebuilds the map from
 * loadCaches.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.lang.Nullable;

public class JuliaCacheManager extends RedisCacheManager {

	private static final String KEY_SEPARATOR = ":";

	private static final String EXTRA_PARAM_MARK = "#";

	/**
	 * A name starting with this mark keeps the passed configuration's own key prefix rule instead
	 * of the global one.
	 */
	public static final String DISABLE_GLOBAL_PREFIX_MARK = "!G!";

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private final RedisCacheWriter cacheWriter;

	private final RedisCacheConfiguration defaultCacheConfig;

	private String globalKeyPrefix = null;

	/**
	 * When true, each newly created cache wipes its Redis entries and tells other instances to
	 * clear theirs.
	 */
	private boolean clearWhenCreateCache = true;

	@SuppressWarnings("unused")
	private boolean cacheNullValues;

	@SuppressWarnings("unused")
	private String clearLocalCacheChannelName;

	private CleanCacheMessageSender messageSender;

	/**
	 * getCache, initializeCaches and clearLocal all use this map, keyed by the name without its
	 * '#' suffix.
	 */
	private final ConcurrentMap<String, Cache> cacheMap = new ConcurrentHashMap<String, Cache>(16);

	private volatile Set<String> cacheNames = Collections.emptySet();

	public JuliaCacheManager(RedisCacheWriter redisCacheWriter, RedisCacheConfiguration redisCacheConfiguration, CleanCacheMessageSender messageSender) {
		super(redisCacheWriter, redisCacheConfiguration);
		this.cacheWriter = redisCacheWriter;
		this.defaultCacheConfig = redisCacheConfiguration;
		this.messageSender = messageSender;
	}

	@Override
	protected JuliaCache createRedisCache(String name, @Nullable RedisCacheConfiguration cacheConfig) {
		logger.info("create Julia two level cache instance [{}]", name);
		// name format: cacheName[#ttlSeconds]
		String[] nameAndDuration = name.split(EXTRA_PARAM_MARK);
		String realName = nameAndDuration[0];
		RedisCacheConfiguration cacheConfiguration = cacheConfig;
		if (!realName.startsWith(DISABLE_GLOBAL_PREFIX_MARK)) {
			// With globalKeyPrefix 'app', cache 'users' stores key 'k' as 'app:users:k'; with no
			// global prefix it becomes 'users:k'.
			cacheConfiguration = cacheConfig.computePrefixWith(value -> getCacheKeyPrefix(value) + KEY_SEPARATOR);
		}
		if (nameAndDuration.length > 1) {
			// For example, 'users#600' gives realName 'users' and a 600-second TTL. A value of 0
			// or less keeps the configuration's TTL. A non-numeric suffix throws
			// NumberFormatException.
			long duration = Long.parseLong(nameAndDuration[1]);
			if (duration > 0) {
				cacheConfiguration = cacheConfiguration.entryTtl(Duration.ofSeconds(duration));
			}
		}
		JuliaCache cache = new JuliaCache(realName, cacheWriter, cacheConfiguration, messageSender);
		if (clearWhenCreateCache) {
			cache.clear();
		}
		return cache;
	}

	public void clearLocal(String sourceCacheGuid, String targetCacheName, Object key) {
		// Messages for a cache name this manager has not put in its map are ignored.
		Cache cache = cacheMap.get(targetCacheName);
		if (cache != null) {
			((JuliaCache) cache).clearLocal(sourceCacheGuid, key);
		}
	}

	private String getCacheKeyPrefix(String cacheName) {
		if (globalKeyPrefix == null) {
			return cacheName;
		}
		String prefix = globalKeyPrefix.trim();
		if (prefix.length() == 0) {
			return cacheName;
		}
		// A prefix that already ends in ':' gets no second separator, so 'app:' and 'app' both
		// yield 'app:users'.
		return (prefix.endsWith(KEY_SEPARATOR) ? globalKeyPrefix : globalKeyPrefix + KEY_SEPARATOR) + cacheName;
	}

	public void setGlobalKeyPrefix(String globalKeyPrefix) {
		this.globalKeyPrefix = globalKeyPrefix;
	}

	public void setClearWhenCreateCache(boolean clearWhenCreateCache) {
		this.clearWhenCreateCache = clearWhenCreateCache;
	}

	@Override
	@Nullable
	public Cache getCache(String name) {
		String[] cacheNamePair = name.split(EXTRA_PARAM_MARK);
		String realName = cacheNamePair[0];
		Cache cache = cacheMap.get(realName);
		if (cache != null) {
			return cache;
		} else {

			// The full name, suffix included, is passed on so that createRedisCache can read the
			// TTL from it.
			Cache missingCache = getMissingCache(name);
			if (missingCache != null) {
				// Checked again under the map lock, so concurrent first calls register only one
				// instance for the name.
				synchronized (this.cacheMap) {
					cache = this.cacheMap.get(realName);
					if (cache == null) {
						cache = decorateCache(missingCache);
						this.cacheMap.put(realName, cache);
						updateCacheNames(realName);
					}
				}
			}
			return cache;
		}
	}

	private void updateCacheNames(String name) {
		// Copy-on-write: the volatile field is swapped for a new unmodifiable set, so
		// getCacheNames readers never see a set being changed.
		Set<String> cacheNames = new LinkedHashSet<>(this.cacheNames);
		cacheNames.add(name);
		this.cacheNames = Collections.unmodifiableSet(cacheNames);
	}

	@Override
	public Collection<String> getCacheNames() {
		return this.cacheNames;
	}

	@Override
	public void initializeCaches() {
		// loadCaches runs outside the lock; the map and names are then replaced under the same
		// lock that getCache uses.
		Collection<? extends Cache> caches = loadCaches();

		synchronized (this.cacheMap) {
			this.cacheNames = Collections.emptySet();
			this.cacheMap.clear();
			Set<String> cacheNames = new LinkedHashSet<>(caches.size());
			for (Cache cache : caches) {
				String name = cache.getName();
				this.cacheMap.put(name, decorateCache(cache));
				cacheNames.add(name);
			}
			this.cacheNames = Collections.unmodifiableSet(cacheNames);
		}
	}

}
