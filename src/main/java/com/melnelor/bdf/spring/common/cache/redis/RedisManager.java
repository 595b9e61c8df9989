package com.melnelor.bdf.spring.common.cache.redis;

import java.util.Set;

/**
 * <p>Redis操作接口</p>
 * <p>定义了基本的Redis数据操作</p>
 *
 *
 */
public interface RedisManager {

    /**
     * 初始化Redis对象池
     */
    public void init();

    /**
     * 获取redis db 的size
     * @return
     */
    public Long dbSize();

    /**
     * 获取所有符合指定正则表达式的键
     * @param pattern 正则表达式
     * @return key集合
     */
    public Set<byte[]> keys(String pattern);

    /**
     * 从Redis获取指定键的数据值
     *
     * @param key 键
     * @return 值
     */
    public byte[] get(final byte[] key);

    /**
     * 将键值数据插入Redis
     *
     * @param key 键
     * @param value 值
     * @return 成功插入Redis的值， 失败是返回null
     */
    public byte[] set(final byte[] key, final byte[] value);

    /**
     * 将键值数据插入Redis， 并设定数据的存活时间
     *
     * @param key 键
     * @param value 值
     * @param expire 存活时间（单位：秒）
     * @return 成功插入Redis的值， 失败是返回null
     */
    public byte[] set(final byte[] key, final byte[] value, final int expire);

    /**
     * 从Redis中删除指定的键值对
     *
     * @param key 键
     */
    public void del(final byte[] key);

    /**
     * A single byte[] argument resolves to del(byte[]) above, because Java prefers the non-varargs
     * overload; this one applies to zero or several keys.
     */
    void del(byte[]... keys);

    /**
     * 清空Redis中所有数据
     */
    public void flushDB();

    public String getHost();

    public void setHost(String host);

    public int getPort();

    public void setPort(int port);

    public int getExpire();

    public void setExpire(int expire);

    public int getTimeout();

    public void setTimeout(int timeout);

    public String getPassword();

    public void setPassword(String password);
}
