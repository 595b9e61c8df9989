/*
 * Forwards Redis keyspace "expired" notifications to every RedisKeyExpirable bean that accepts the
 * key. Spring first calls setApplicationContext and then afterPropertiesSet, which collects those
 * beans by bean name. From then on, onMessage pulls the key from the channel name and runs each
 * matching processor in turn.
 */
package com.melnelor.bdf.spring.common.cache.redis;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

/**
 * Redis过期事件监听者
 *
 */
public class RedisKeySpaceExpireEventListener implements MessageListener, ApplicationContextAware, InitializingBean {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private static final String OPERATION_TYPE_EXPIRED = "expired";

    private Map<String, RedisKeyExpirable> processorsMap = null;
    private ApplicationContext applicationContext;

    @Override
    public void onMessage(Message message, byte[] bytes) {
        // 处理过期事件
        if (!OPERATION_TYPE_EXPIRED.equals(new String(message.getBody()))) {
            return;
        }

        String channel = new String(message.getChannel());
        // Keyspace channels look like "__keyspace@0__:dascTokenRefresh:abc", so everything after
        // the first colon is the key: "dascTokenRefresh:abc". Any later colons stay part of the
        // key.
        String key = channel.substring(channel.indexOf(":") + 1);
        log.debug("redis key expired : {}", key);

        // 未从容器获取到处理器时无需处理
        if (processorsMap == null) {
            // The map stays null only when no context was injected before afterPropertiesSet ran.
            return;
        }

        // 执行所有支持该key过期的callback
        for (Map.Entry<String, RedisKeyExpirable> entry : processorsMap.entrySet()) {
            if (entry.getValue().supported(key)) {
                log.debug("executing expire processor [{}]", entry.getKey());
                entry.getValue().keyExpired(key);
            }
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (applicationContext != null) {
            // The map is keyed by bean name and may be empty. In that case no processor runs, but
            // the expiry is still logged.
            processorsMap = applicationContext.getBeansOfType(RedisKeyExpirable.class);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
