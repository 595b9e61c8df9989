/*
 * Builds the Redis connection and cache beans when RedisModelCondition finds a host, cluster nodes
 * or a sentinel master. It makes one Jedis pool config and chooses the sentinel, cluster or
 * standalone connection settings. On that connection it builds a string-keyed RedisTemplate and a
 * JuliaCacheManager whose sender publishes on channelName. Last, it creates a listener container
 * that hears those clean-cache messages on the same channel and also receives keyspace expiry
 * events for token-refresh keys. Each bean is created only when the application does not already
 * define one of that type.
 */
package com.melnelor.config;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.spring.common.cache.julia.CleanCacheMessageListener;
import com.melnelor.bdf.spring.common.cache.julia.CleanCacheMessageSender;
import com.melnelor.bdf.spring.common.cache.julia.JuliaCacheManager;
import com.melnelor.bdf.spring.common.cache.julia.SpelSupportNamedCacheResolver;
import com.melnelor.bdf.spring.common.cache.redis.RedisKeySpaceExpireEventListener;
import com.melnelor.bdf.util.base.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.CacheResolver;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 自动配置 cache
 */
@SuppressWarnings({"unchecked"})
@EnableCaching
@Configuration
@Conditional(RedisModelCondition.class)
@EnableConfigurationProperties(RedisProperties.class)
public class JuliaCacheAutoConfiguration {


    private final static Logger LOGGER = LoggerFactory.getLogger(JuliaCacheAutoConfiguration.class);

    @Value("${spring.redis.jedis.pool.max-total:8}")
    private Integer maxTotal;

    @Value("${spring.redis.jedis.pool.test-on-borrow:true}")
    private Boolean testOnBorrow;

    // Uses spring.cache.julia.channelName if set, then spring.application.name, then
    // "julia-clear-local". Both the sender and the listener container read it, so they share one
    // channel.
    @Value("${spring.cache.julia.channelName:${spring.application.name:julia-clear-local}}")
    private String channelName;

    // The fallback to spring.application.name has no default of its own here.
    @Value("${spring.cache.julia.globalKeyPrefix:${spring.application.name}}")
    private String globalKeyPrefix;

    @Value("${spring.cache.julia.clearWhenCreateCache:true}")
    private Boolean clearWhenCreateCache;

    // This key prefix becomes the tail of the keyspace pattern subscribed in
    // redisMessageListenerContainer.
    @Value("${dasc.login.persistence.keyPrefix.tokenRefresh:dascTokenRefresh}")
    private String dascTokenRefresh;

    // Max wait, min idle and max idle come from the Spring Boot jedis pool properties. Max total
    // (default 8) and test-on-borrow (default true) come from this class's own fields.
    @Bean
    @ConditionalOnMissingBean
    public JedisPoolConfig jedisPoolConfig(RedisProperties redisProperties) {
        JedisPoolConfig config = new JedisPoolConfig();
        RedisProperties.Pool pool = redisProperties.getJedis().getPool();
        config.setMaxWait(pool.getMaxWait());
        config.setMinIdle(pool.getMinIdle());
        config.setMaxIdle(pool.getMaxIdle());
        config.setMaxTotal(maxTotal);
        config.setTestOnBorrow(testOnBorrow);
        return config;
    }

    @Bean
    @ConditionalOnMissingBean
    public JedisConnectionFactory jedisConnectionFactory(RedisProperties redisProperties, JedisPoolConfig jedisPoolConfig) {
        JedisConnectionFactory factory;
        // The cast gives access to poolConfig, which the plain builder type does not offer. The
        // resulting client configuration is shared by all three connection modes.
        JedisClientConfiguration.JedisPoolingClientConfigurationBuilder jpcb =
                (JedisClientConfiguration.JedisPoolingClientConfigurationBuilder) JedisClientConfiguration.builder();
        jpcb.poolConfig(jedisPoolConfig);
        JedisClientConfiguration jedisClientConfiguration = jpcb.build();
        // The checks run in a fixed order: sentinel settings win over cluster settings, and
        // standalone is used only when neither is present.
        if (redisProperties.getSentinel() != null) {
            LOGGER.info("Redis模式为：哨兵模式");
            RedisProperties.Sentinel sentinel = redisProperties.getSentinel();
            RedisSentinelConfiguration redisSentinelConfiguration = new RedisSentinelConfiguration();
            redisSentinelConfiguration.setMaster(sentinel.getMaster());
            // The data-node password and the sentinel password are set apart, each only when it is
            // non-empty.
            if(StringUtil.isNotEmpty(redisProperties.getPassword())){
                redisSentinelConfiguration.setPassword(RedisPassword.of(redisProperties.getPassword()));
            }
            if(StringUtil.isNotEmpty(sentinel.getPassword())){
                redisSentinelConfiguration.setSentinelPassword(RedisPassword.of(sentinel.getPassword()));
            }
            redisSentinelConfiguration.setDatabase(redisProperties.getDatabase());
            for (String sentinelNode : sentinel.getNodes()) {
                try {
                    String[] tempSentinelNode = sentinelNode.split(":");
                    redisSentinelConfiguration.addSentinel(new RedisNode(tempSentinelNode[0], Integer.parseInt(tempSentinelNode[1])));
                } catch (Exception e) {
                    throw new BusinessException("检测到配置错误!请确认spring.redis.sentinel.nodes：{0}是否正确",sentinelNode);
                }
            }
            factory = new JedisConnectionFactory(redisSentinelConfiguration, jedisClientConfiguration);
        }
        else if (redisProperties.getCluster() != null) {
            LOGGER.info("Redis模式为：集群模式");
            RedisClusterConfiguration redisClusterConfiguration = new RedisClusterConfiguration ();
            RedisProperties.Cluster cluster = redisProperties.getCluster();
            // Nodes are parsed as for sentinel. The exception thrown inside the lambda escapes
            // forEach and stops bean creation.
            cluster.getNodes().forEach(clusterNode -> {
                try {
                    String[] tempClusterNode = clusterNode.split(":");
                    redisClusterConfiguration.addClusterNode(new RedisNode(tempClusterNode[0], Integer.parseInt(tempClusterNode[1])));
                } catch (Exception e) {
                    throw new BusinessException("检测到配置错误!请确认spring.redis.cluster.nodes：{0}是否正确",clusterNode);
                }
            });
            // No database index is set for cluster mode; Redis Cluster offers only database 0.
            if (!StringUtil.isEmpty(redisProperties.getPassword())) {
                redisClusterConfiguration.setPassword(RedisPassword.of(redisProperties.getPassword()));
            }
            // If maxRedirects is not configured, the library's own default applies.
            if(cluster.getMaxRedirects() != null){
                redisClusterConfiguration.setMaxRedirects(cluster.getMaxRedirects());
            }
            factory = new JedisConnectionFactory(redisClusterConfiguration, jedisClientConfiguration);
        }
        else {
            LOGGER.info("Redis模式为：单节点模式");
            // Host, port and database are taken as Spring Boot resolves them; its defaults apply
            // when the properties are absent.
            RedisStandaloneConfiguration redisStandaloneConfiguration  = new RedisStandaloneConfiguration();
            redisStandaloneConfiguration.setHostName(redisProperties.getHost());
            redisStandaloneConfiguration.setPort(redisProperties.getPort());
            redisStandaloneConfiguration.setDatabase(redisProperties.getDatabase());
            if(StringUtil.isNotEmpty(redisProperties.getPassword())){
                redisStandaloneConfiguration.setPassword(RedisPassword.of(redisProperties.getPassword()));
            }
            factory = new JedisConnectionFactory(redisStandaloneConfiguration, jedisClientConfiguration);
        }
        return factory;
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(JedisConnectionFactory.class)
    public RedisTemplate<Object, Object> redisTemplate(JedisConnectionFactory jedisConnectionFactory) {
        // Only the key serializer is replaced with the string serializer. Values use the
        // template's default serializer.
        RedisTemplate<Object, Object> template = new RedisTemplate();
        template.setKeySerializer(new StringRedisSerializer());
        template.setConnectionFactory(jedisConnectionFactory);
        return template;
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(JedisConnectionFactory.class)
    public JuliaCacheManager juliaCacheManager(JedisConnectionFactory jedisConnectionFactory, RedisTemplate<Object, Object> redisTemplate) {
        // The sender publishes on channelName, and the CleanCacheMessageListener in
        // redisMessageListenerContainer subscribes to that same channel.
        CleanCacheMessageSender messageSender = new CleanCacheMessageSender(redisTemplate, channelName);
        // The cache writer uses no lock and is given Spring Data Redis's default cache
        // configuration.
        JuliaCacheManager juliaCacheManager = new JuliaCacheManager(RedisCacheWriter.nonLockingRedisCacheWriter(jedisConnectionFactory),RedisCacheConfiguration.defaultCacheConfig(), messageSender);
        juliaCacheManager.setGlobalKeyPrefix(globalKeyPrefix);
        juliaCacheManager.setClearWhenCreateCache(clearWhenCreateCache);
        return juliaCacheManager;
    }

    // Wraps whichever CacheManager bean the context holds.
    @Bean
    @ConditionalOnMissingBean
    public CacheResolver spelSupportNamedCacheResolver(CacheManager cacheManager) {
        return new SpelSupportNamedCacheResolver(cacheManager);
    }



    // Spring then injects the context and calls afterPropertiesSet, which gathers the
    // RedisKeyExpirable processors.
    @Bean
    @ConditionalOnMissingBean
    public RedisKeySpaceExpireEventListener redisKeySpaceExpireEventListener() {
        return new RedisKeySpaceExpireEventListener();
    }

    // Two subscriptions share one connection factory: clean-cache messages on channelName, and
    // expiry events for keys under the token-refresh prefix.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(JuliaCacheManager.class)
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisProperties redisProperties, JedisConnectionFactory jedisConnectionFactory,
                                                                       RedisTemplate<Object, Object> redisTemplate, JuliaCacheManager juliaCacheManager,
                                                                       RedisKeySpaceExpireEventListener redisKeySpaceExpireEventListener) {
        RedisMessageListenerContainer redisContainer = new RedisMessageListenerContainer();
        redisContainer.setConnectionFactory(jedisConnectionFactory);
        redisContainer.addMessageListener(new CleanCacheMessageListener(redisTemplate, juliaCacheManager), new ChannelTopic(channelName));
        // With database 0 and the default prefix, the pattern is
        // "__keyspace@0__:dascTokenRefresh*". Redis sends these events only when keyspace
        // notifications are enabled on the server.
        redisContainer.addMessageListener(redisKeySpaceExpireEventListener, new PatternTopic(String.format("__keyspace@%s__:%s*", redisProperties.getDatabase(), dascTokenRefresh)));
        return redisContainer;
    }

}
