/*
 * Matches when any one nested condition holds: spring.redis.host, spring.redis.cluster.nodes or
 * spring.redis.sentinel.master is set to a value other than "false".
 */
package com.melnelor.config;

import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ConfigurationCondition;

/**自定义Redis连接模式
 *
 */
public class RedisModelCondition extends AnyNestedCondition {

    /**
     * Evaluated while configuration is parsed, so a miss skips the whole configuration class.
     */
    public RedisModelCondition() {
        super(ConfigurationCondition.ConfigurationPhase.PARSE_CONFIGURATION);
    }

    @ConditionalOnProperty(prefix = "spring.redis", name = "host")
    static class StandaloneCondition {
    }

    @ConditionalOnProperty(prefix = "spring.redis.cluster", name = "nodes")
    static class ClusterCondition {
    }

    @ConditionalOnProperty(prefix = "spring.redis.sentinel", name = "master")
    static class SentinelCondition {
    }

}
