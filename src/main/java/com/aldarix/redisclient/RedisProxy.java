/*
 * Spreads cache operations over several Redis servers by consistent hashing. A lazily created
 * singleton reads pool and routing settings from Config, builds one pooled RedisClient per
 * configured host:port, places each server on a ring of hashed virtual node names, then starts a
 * RedisProxyHA thread given this proxy. Every data method hashes its key bytes (String keys
 * through getBytes, other keys through RedisClient.serializable), asks getService for the owning
 * client and delegates, turning any exception into a log entry and a fallback value. upline and
 * downline add or remove one server and its ring points.
 */
package com.aldarix.redisclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisProxy {

	/**
	 * Static and keyed by the same host:port text that starts each virtual node name, which is how
	 * getService turns a ring point back into a client.
	 */
	private static Map<String, RedisClient> redisClients = new HashMap<String, RedisClient>();
	
	//虚拟节点个数，未配置时按服务器数量取默认值
	//2-5个服务器节点，400
	//6-10个服务器节点，200
	//11-20个服务器节点，40
	//21-50个服务器节点，10
	//51-100个服务器节点，2
	//其余情况为服务器数量
	public SortedMap<Integer, String> virtualNodesMap = new TreeMap<Integer, String>();

	/**
	 * Separator between host and port: upline splits configured entries on it and downline
	 * rebuilds the map key with it, so both sides must use the same value.
	 */
	public final String KEY_SPLIT_MARK = ":";
	
	public String redisName = "";
	public String redisPass = "";
	/**
	 * Pool defaults: maxTotal caps connections, maxIdle caps idle ones, maxWait is the borrow wait
	 * in milliseconds, and timeout is passed only when a password is set; the constructor replaces
	 * all four from config.
	 */
	public int maxTotal = 10;
	public int maxIdle = 5;
	public int maxWait = 100;
	public int timeout = 1000;
	
	public int queryCacheExpire = 60 * 60;
	
	/**
	 * Default lifetime in seconds, 24*60*60 = 86400, used by set(String, Object); the constructor
	 * replaces it with redis.expire.
	 */
	public int keyExpireSeconds = 24 * 60 * 60;
	
	public int proxyhatime=10000;
	
	/**
	 * Ring points per server; 0 after reading config means pick a value from the server count.
	 * upline and downline both loop from 1 to this value, so it has to stay fixed once servers are
	 * placed.
	 */
	public int virtualNodes=0;

	public static final String REDIS_PROPERTIES = "redis.properties";

	public Logger logger = Logger.getLogger("redis");

	/**
	 * Reads settings in a fixed order inside one try: a missing or non-numeric numeric property
	 * throws, the catch only logs the message, and every later step is skipped, so with no
	 * redis.expire no server is placed and no HA thread starts.
	 */
	private RedisProxy() {
		try {

			keyExpireSeconds = Integer.valueOf(Config.getInstance().getPropertiesValue("redis.expire"));

			redisName = Config.getInstance().getPropertiesValue("redis.name");
			redisPass = Config.getInstance().getPropertiesValue("redis.password");

			maxTotal = Integer.valueOf(Config.getInstance().getPropertiesValue("redis.maxActive"));
			maxIdle = Integer.valueOf(Config.getInstance().getPropertiesValue("redis.maxIdle"));
			maxWait = Integer.valueOf(Config.getInstance().getPropertiesValue("redis.maxWait"));
			timeout = Integer.valueOf(Config.getInstance().getPropertiesValue("redis.timeout"));
			
			String redisVirtualNodes = Config.getInstance().getPropertiesValue("redis.virtualNodes");
			if(redisVirtualNodes!=null && !"".equals(redisVirtualNodes)){
				virtualNodes = Integer.valueOf(redisVirtualNodes);
			}
			
			String redisHostPorts = Config.getInstance().getPropertiesValue("redis.host.port");
			// Comma-separated entries such as host1:6379,host2:6380; the entry count sets the
			// default ring size.
			String[] redisHostAndPorts = redisHostPorts.split(",");
			
			// Must be settled before the first upline, since each upline places virtualNodes
			// points and downline later removes the same number.
			if(virtualNodes==0){
				virtualNodes=defaultVirtualNodes(redisHostAndPorts.length);
			}

			// Sequences start at 1 in configured order and are stored in each RedisClient;
			// generateId passes them on.
			for (int i = 0; i < redisHostAndPorts.length; i++) {
				upline(redisHostAndPorts[i], i + 1);
			}

			// Read only after every server is online, so a failure here leaves the servers placed
			// but starts no HA thread.
			proxyhatime=Integer.valueOf(Config.getInstance().getPropertiesValue("redis.proxyhatime"));
			
			//守护线程
			new RedisProxyHA(this).start();
		} catch (Exception ee) {

			logger.error(ee.getMessage());
		}
	}
	
	/**
	 * Worked values: 1 server gives 1 point, 3 give 400 each (1200 on the ring), 8 give 200, 30
	 * give 10, and 150 give 150; 0 servers gives 0.
	 */
	private int defaultVirtualNodes(int realNodes) {
		int result = realNodes;
		if (realNodes <= 1) {
			result = realNodes;
		} else if (realNodes > 1 && realNodes <= 5) {
			result = 400;
		} else if (realNodes > 5 && realNodes <= 10) {
			result = 200;
		} else if (realNodes > 10 && realNodes <= 20) {
			result = 40;
		} else if (realNodes > 20 && realNodes <= 50) {
			result = 10;
		} else if (realNodes > 50 && realNodes <= 100) {
			result = 2;
		} else {
			result = realNodes;
		}
		return result;
	}

	/**
	 * Builds one pool per server. Test-on-borrow makes the pool validate each connection as it is
	 * handed out, and the minimum idle count is fixed at 5 regardless of maxIdle. An empty
	 * password selects the constructor without timeout and password; otherwise the configured
	 * timeout and password are passed.
	 */
	public RedisClient initService(HostAndPort hostAndPort, int sequence) {
		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
		jedisPoolConfig.setMaxTotal(maxTotal);
		jedisPoolConfig.setMaxIdle(maxIdle);
		jedisPoolConfig.setMaxWaitMillis(maxWait);
		jedisPoolConfig.setMinIdle(5);
		jedisPoolConfig.setTestOnBorrow(true);

		JedisPool jedisPool;
		if (redisPass.length() == 0) {
			jedisPool = new JedisPool(jedisPoolConfig, hostAndPort.getHost(), hostAndPort.getPort());
		} else {
			jedisPool = new JedisPool(jedisPoolConfig, hostAndPort.getHost(), hostAndPort.getPort(), timeout,
				redisPass);
		}
		return new RedisClient(jedisPool, redisName, hostAndPort.getHost(), hostAndPort.getPort(), sequence);
	}

	/**
	 * Removes exactly the points upline added by hashing the same names, sets the kill flag that
	 * RedisMonitor's loop checks, then drops the client from the map. Keys that pointed at the
	 * removed points now fall to the next point clockwise. A null client is ignored.
	 */
	public void downline(RedisClient redisClient) {
		if (redisClient == null) {
			return;
		}
		String redisHostAndPort = redisClient.getHost() + KEY_SPLIT_MARK + redisClient.getPort();
		for (int i = 1; i <= virtualNodes; i++) {
			String virtualNodeName = redisHostAndPort + "&&VN" + i;
			int hash = HashUtil.getFNV132Hash(virtualNodeName);
			virtualNodesMap.remove(hash);
		}
		redisClient.setKill(true);
		redisClients.remove(redisHostAndPort);
	}

	/**
	 * Entries must look like host:port; the port goes through Integer.valueOf, so a missing or
	 * non-numeric port throws. Re-adding the same entry replaces the stored client. Two names with
	 * equal hashes share one ring slot: the later put keeps it, and removing either server clears
	 * it.
	 */
	public void upline(String redisHostAndPort, int sequence) {
		String[] hostPort = redisHostAndPort.split(KEY_SPLIT_MARK);
		HostAndPort hostAndPort = new HostAndPort(hostPort[0], Integer.valueOf(hostPort[1]));
		redisClients.put(redisHostAndPort, initService(hostAndPort, sequence));
		for (int i = 1; i <= virtualNodes; i++) {
			String virtualNodeName = redisHostAndPort + "&&VN" + i;
			int hash = HashUtil.getFNV132Hash(virtualNodeName);
			virtualNodesMap.put(hash, virtualNodeName);
		}
	}

	public String getRedisPass() {
		return redisPass;
	}

	public Map<String, RedisClient> getRedisClients() {
		return redisClients;
	}
	
	public int getProxyhatime(){
		return proxyhatime;
	}

	/**
	 * Walks the ring clockwise: tailMap keeps the points whose hash is at least the key's hash,
	 * and the smallest of them owns the key. When the key hashes above every point, the lookup
	 * wraps to firstKey. Hashes are signed ints, so the ring runs from negative to positive; with
	 * points -50 and 70, key hash 10 goes to 70 and hash 90 wraps to -50. The text before && then
	 * selects the client. An empty ring makes firstKey throw NoSuchElementException.
	 */
	public RedisClient getService(byte[] key) {
		int hash = HashUtil.getFNV132Hash(key);
		SortedMap<Integer, String> tailMap = virtualNodesMap.tailMap(hash);
		String virtualNode = null;
		if (tailMap.isEmpty()) {
			Integer node = virtualNodesMap.firstKey();
			virtualNode = virtualNodesMap.get(node);
		} else {
			Integer node = tailMap.firstKey();
			virtualNode = tailMap.get(node);
		}
		if(virtualNode!=null){
			return redisClients.get(virtualNode.substring(0,virtualNode.indexOf("&&")));
		}else{
			List<RedisClient> clients = new ArrayList<RedisClient>(redisClients.values());
			return clients.get(0);
		}
		
	}

	/**
	 * Unlike the other operations it has no try block, so exceptions from routing or the client
	 * reach the caller.
	 */
	public Long append(byte[] key, byte[] value) {

		RedisClient redisClient = getService(key);
		if (redisClient == null) {
			return null;
		}

		return redisClient.append(key, value);

	}

	/**
	 * Pattern shared by the methods below: route on the key's bytes and delegate. On any
	 * exception, including a null key failing in getBytes, the method logs it and returns its
	 * fallback, here null.
	 */
	public Object get(String key) {
		try {
			RedisClient redisClient = getService(key.getBytes());
			if (redisClient == null) {
				return null;
			}

			return redisClient.get(key);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return null;
	}
	
	/**
	 * Routes on the serialized form of the key while handing the client the original object.
	 */
	public Object get(Object key) {
		try {
			RedisClient redisClient = getService(RedisClient.serializable(key));
			if (redisClient == null) {
				return null;
			}

			return redisClient.get(key);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return null;
	}

	/**
	 * Applies keyExpireSeconds as the lifetime; the overload below takes an explicit one.
	 */
	public boolean set(String key, Object val) {
		try {
			RedisClient redisClient = getService(key.getBytes());
			if (redisClient == null) {
				return false;
			}

			return redisClient.set(key, val, keyExpireSeconds);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return false;
	}

	public boolean set(String key, Object val, int exp) {
		try {

			RedisClient redisClient = getService(key.getBytes());
			if (redisClient == null) {
				return false;
			}
			return redisClient.set(key, val, exp);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return false;
	}

	public boolean set(Object key, Object value, int exp) {
		try {

			byte[] serialKey = RedisClient.serializable(key);

			RedisClient redisClient = getService(serialKey);
			if (redisClient == null) {
				return false;
			}
			return redisClient.set(key, value, exp);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return false;
	}

	/**
	 * Returns 0 both on failure and whenever the client itself returns 0.
	 */
	public long delete(String key) {
		try {

			RedisClient redisClient = getService(key.getBytes());
			if (redisClient == null) {
				return 0;
			}
			return redisClient.delete(key);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return 0;
	}

	/**
	 * One try wraps the whole loop, so an exception from one client stops the remaining clients,
	 * in HashMap iteration order, from being cleared.
	 */
	public void deleteAll() {
		try {

			for (RedisClient client : redisClients.values()) {

				client.deleteAll();
			}

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		
	}
	
	public long delete(byte[] key) {
		try {

			RedisClient redisClient = getService(key);
			if (redisClient == null) {
				return 0;
			}
			return redisClient.delete(key);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return 0;
	}
	
	/**
	 * Routes by the serialized key but passes the original object to deleteObjectKey.
	 */
	public long deleteObject(Object key){
		try {

			byte[] serialKey = RedisClient.serializable(key);

			RedisClient redisClient = getService(serialKey);
			if (redisClient == null) {
				return 0;
			}
			return redisClient.deleteObjectKey(key);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return 0;
		
	}
	public long increase(String key) {

		try {
			RedisClient redisClient = getService(key.getBytes());
			if (redisClient == null) {
				return 0;
			}
			return redisClient.increase(key);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return 0;
	}

	/**
	 * Delegates as a decrement of 1 through the client's two-argument decrease.
	 */
	public long decrease(String key) {

		try {
			RedisClient redisClient = getService(key.getBytes());
			if (redisClient == null) {
				return 0;
			}
			return redisClient.decrease(key, 1);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return 0;
	}

	public long decrease(String key, int num) {

		try {
			RedisClient redisClient = getService(key.getBytes());
			if (redisClient == null) {
				return 0;
			}
			return redisClient.decrease(key, num);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return 0;
	}

	public boolean checkKeyExisted(Object key) {
		try {
			RedisClient redisClient = getService(RedisClient.serializable(key));
			if (redisClient == null) {
				return false;
			}

			return redisClient.checkKeyExisted(key);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return false;
	}
	
	public boolean checkKeyExisted(byte[] key) {
		try {
			RedisClient redisClient = getService(key);
			if (redisClient == null) {
				return false;
			}

			return redisClient.checkKeyExisted(key);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return false;
	}
	
	/**
	 * Routes on mapKey alone, so every field of one hash is read from the same server.
	 */
	public boolean hexistsString(String mapKey,String field){
		
		try {
			RedisClient redisClient = getService(mapKey.getBytes());
			if (redisClient == null) {
				return false;
			}

			return redisClient.hexistsString(mapKey,field);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return false;
		
	}
	
	public boolean hexists(Object mapKey,Object field){
		
		try {
			RedisClient redisClient = getService(RedisClient.serializable(mapKey));
			if (redisClient == null) {
				return false;
			}

			return redisClient.hexists(mapKey,field);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return false;
		
	}

	public List<Object> getListAll(Object listKey) {

		try {
			
			RedisClient redisClient = getService(RedisClient.serializable(listKey));
			if (redisClient == null) {
				return null;
			}

			return redisClient.getListAll(listKey);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return null;

	}

	/**
	 * Returns nothing, so a missing client or a failure is visible only in the log.
	 */
	public void addToListLeft(Object listKey, Object value) {

		try {

			RedisClient redisClient = getService(RedisClient.serializable(listKey));
			if (redisClient == null) {
				return;
			}
			redisClient.addToListLeft(listKey, value);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

	
	}

	public void addToListRight(Object listKey, Object value) {

		try {

			RedisClient redisClient = getService(RedisClient.serializable(listKey));
			if (redisClient == null) {
				return;
			}
			redisClient.addToListRight(listKey, value);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		
	}

	public Object popFromListLeft(Object listKey) {

		try {
			RedisClient redisClient = getService(RedisClient.serializable(listKey));
			if (redisClient == null) {
				return null;
			}
			return redisClient.popFromListLeft(listKey);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return null;

	}

	public Object popFromListRight(Object listKey) {
		try {
			RedisClient redisClient = getService(RedisClient.serializable(listKey));
			if (redisClient == null) {
				return null;
			}
			return redisClient.popFromListRight(listKey);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return null;

	}

	/**
	 * Returns -1 when no client is found or an exception occurs.
	 */
	public int getLengthOfList(Object listKey) {
		try {
			RedisClient redisClient = getService(RedisClient.serializable(listKey));
			if (redisClient == null) {
				return -1;
			}

			return redisClient.getLengthOfList(listKey);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return -1;

	}

	public List<Object> getListRange(Object listKey, int start, int size) {

		try {

			RedisClient redisClient = getService(RedisClient.serializable(listKey));
			if (redisClient == null) {
				return null;
			}
			return redisClient.getListRange(listKey, start, size);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return null;

	}

	public Map<Object, Object> getMapAll(Object mapKey) {
		try {
			RedisClient redisClient = getService(RedisClient.serializable(mapKey));
			if (redisClient == null) {
				return null;
			}
			return redisClient.getMapAll(mapKey);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return null;

	}

	public Map<String, String> getStringMapAll(String mapKey) {
		try {
			RedisClient redisClient = getService(mapKey.getBytes());
			if (redisClient == null) {
				return null;
			}
			return redisClient.getStringMapAll(mapKey);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return null;

	}

	public void putToMap(Object mapKey, Object field, Object value) {
		try {
			RedisClient redisClient = getService(RedisClient.serializable(mapKey));
			if (redisClient == null) {
				return;
			}
			redisClient.putToMap(mapKey, field, value);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

	
	}

	public void putStringToMap(String mapKey, String field, String value) {
		try {
			RedisClient redisClient = getService(mapKey.getBytes());
			if (redisClient == null) {
				return;
			}
			redisClient.putStringToMap(mapKey, field, value);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

	}

	/**
	 * Returns -1 on failure; otherwise it returns the client's own result.
	 */
	public int putToMap(Object mapKey, Map<Object, Object> data) {
		try {
			RedisClient redisClient = getService(RedisClient.serializable(mapKey));
			if (redisClient == null) {
				return -1;
			}
			return redisClient.putToMap(mapKey, data);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		
		return -1;

	}

	public int putStringToMap(String mapKey, Map<String, String> data) {
		try {
			RedisClient redisClient = getService(mapKey.getBytes());
			if (redisClient == null) {
				return -1;
			}
			return redisClient.putStringToMap(mapKey, data);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		
		return -1;

	}

	public String getStringFromMap(String mapKey, String field) {
		try {
			RedisClient redisClient = getService(mapKey.getBytes());
			if (redisClient == null) {
				return null;
			}
			return redisClient.getStringFromMap(mapKey, field);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return null;

	}

	public Object getFromMap(Object mapKey, Object field) {
		try {
			RedisClient redisClient = getService(RedisClient.serializable(mapKey));
			if (redisClient == null) {
				return null;
			}
			return redisClient.getFromMap(mapKey, field);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return null;

	}

	public void removeFromMap(Object mapKey, Object field) {
		try {
			RedisClient redisClient = getService(RedisClient.serializable(mapKey));
			if (redisClient == null) {
				return;
			}
			redisClient.removeFromMap(mapKey, field);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

	
	}

	/**
	 * Routes on the set key, so all members of one sorted set are sent to one server.
	 */
	public void addToSortedSet(String setKey, String value, double score) {

		try {
			RedisClient redisClient = getService(setKey.getBytes());
			if (redisClient == null) {
				return;
			}
			redisClient.addToSortedSet(setKey, value, score);
		} catch (Exception ee) {
			logger.error(ee.getMessage(), ee);
		}

	
	}

	public void addToSortedSet(Object setKey, Object value, double score) {
		try {
			RedisClient redisClient = getService(RedisClient.serializable(setKey));
			if (redisClient == null) {
				return;
			}
			redisClient.addToSortedSet(setKey, value, score);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

	
	}

	public Set<String> getSortedSetRange(String sortKey, int start, int size) {
		try {
			RedisClient redisClient = getService(sortKey.getBytes());
			if (redisClient == null) {
				return null;
			}
			return redisClient.getSortedSetRange(sortKey, start, size);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return null;

	}

	public Set<String> getSortedSetRangeReverse(String sortKey, int start, int size) {
		try {
			RedisClient redisClient = getService(sortKey.getBytes());
			if (redisClient == null) {
				return null;
			}
			return redisClient.getSortedSetRangeReverse(sortKey, start, size);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return null;

	}

	/**
	 * As with the list length, -1 marks a failure.
	 */
	public long removeFromSortedSetByScore(String keySet, double score) {

		try {
			RedisClient redisClient = getService(keySet.getBytes());
			if (redisClient == null) {
				return -1;
			}
			return redisClient.removeFromSortedSetByScore(keySet, score);
		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}

		return -1;

	}

	/**
	 * Routes on the channel name, so a message is published on the one server that name hashes to.
	 */
	public void publish(String channel, String message) {
		try {

			RedisClient redisClient = getService(channel.getBytes());
			if (redisClient == null) {
				return;
			}
			redisClient.publish(channel, message);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
	}

	public void publish(Object channel, Object message) {
		try {

			RedisClient redisClient = getService(RedisClient.serializable(channel));
			if (redisClient == null) {
				return;
			}
			redisClient.publish(channel, message);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
	}

	/**
	 * Formats with two decimals in String.format's default locale, e.g. 2.5 gives 2.50; the
	 * decimal separator follows that locale.
	 */
	public String round(double f) {

		return (String.format("%.2f", f));
	}

	/**
	 * Appends each client's info text in HashMap iteration order, with no separator added between
	 * servers.
	 */
	public String cacheState() {

		StringBuilder builder = new StringBuilder();

		for (RedisClient redisClient : redisClients.values()) {

			String info = redisClient.info();
			builder.append(info);

		}

		return builder.toString();
	}

	// 尝试获取锁
	public boolean tryLock(String lockKey, String lockValue, int expireTime) {
		// The lock key picks the server, so tryLock and releaseLock for the same key reach the
		// same server only while the ring is unchanged between the two calls.
		try {
			RedisClient redisClient = getService(lockKey.getBytes());
			if (redisClient == null) {
				return false;
			}
			return redisClient.tryLock(lockKey, lockValue, expireTime);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return false;
	}

	// 释放锁
	public boolean releaseLock(String lockKey, String lockValue) {
		try {
			RedisClient redisClient = getService(lockKey.getBytes());
			if (redisClient == null) {
				return false;
			}
			return redisClient.releaseLock(lockKey, lockValue);

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return false;
	}

	// 生成id
	public <T extends Number> T generateId(String business, T initial) {
		// Picks a random client instead of hashing, and passes its sequence and the server count
		// to the client's generateId; with three servers the index is 0, 1 or 2. With no servers,
		// nextInt(0) throws IllegalArgumentException, which is logged, and null is returned.
		try {

			List<RedisClient> list=new ArrayList<RedisClient>(redisClients.values());
			
			int index=new Random().nextInt(list.size());
			
			RedisClient redisClient =list.get(index);
			if (redisClient == null) {
				return null;
			}
			return redisClient.generateId(business, initial, redisClient.getSequence(), redisClients.size());

		} catch (Exception ee) {

			logger.error(ee.getMessage(), ee);
		}
		return null;
	}

	/**
	 * volatile so that a thread seeing a non-null value also sees the constructor's writes, which
	 * the double-checked locking in getInstance relies on.
	 */
	private static volatile RedisProxy rp = null;

	/**
	 * The first caller builds the proxy under the class lock, reading config, creating pools and
	 * starting the HA thread; later callers skip the lock. Because the constructor catches its own
	 * exceptions, a failed setup still yields the instance and is never retried.
	 */
	public static RedisProxy getInstance() {
		if (null == rp) {
			synchronized (RedisProxy.class) {
				if (null == rp) {
					rp = new RedisProxy();
				}
			}
		}
		return rp;
	}
}
