/*
 * Serializable message that tells other cache instances which local entry to drop. It carries the
 * GUID of the sending cache, the target cache name and the key. A null key means the whole local
 * cache is cleared, as JuliaCache.clearLocal handles it.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import java.io.Serializable;

public class CleanCacheMessage implements Serializable {

	private static final long serialVersionUID = 5987219310442078193L;

	private String sourceCacheGuid;

	private String targetcacheName;

	private Object key;

	public CleanCacheMessage(String sourceCacheGuid, String targetcacheName, Object key) {
		this.sourceCacheGuid = sourceCacheGuid;
		this.targetcacheName = targetcacheName;
		this.key = key;
	}

	public String getSourceCacheGuid() {
		return sourceCacheGuid;
	}

	public void setSourceCacheGuid(String sourceCacheGuid) {
		this.sourceCacheGuid = sourceCacheGuid;
	}

	public String getTargetcacheName() {
		return targetcacheName;
	}

	public void setTargetcacheName(String targetcacheName) {
		this.targetcacheName = targetcacheName;
	}

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

}
