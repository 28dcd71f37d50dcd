/*
 * Every data method borrows a pooled Jedis connection through call, runs one Redis command and
 * gives the connection back, so the methods are independent and need no call order. Object
 * arguments go through serializable before they are sent, and replies come back through toObject,
 * which restores Java objects and turns plain bytes into Strings. The constructor starts a
 * RedisMonitor on the new instance. The volatile ALIVE, EXCEPTION_FALG and kill flags hold this
 * server's state with getters and setters that any thread can use. generateId splits one Redis
 * counter into id sequences that do not overlap across servers.
 */
package com.aldarix.redisclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.util.SafeEncoder;

/**
 * One Redis server: its pool, its health state and every data call. Object keys, fields and
 * values are stored as Java-serialized bytes; String keys, fields and String values as plain text.
 */
public class RedisClient {

	/**
	 * The script runs on the server as one atomic step, so the key is deleted only if it still
	 * holds the caller's value. It returns 1 after a delete and 0 otherwise.
	 */
	private static final String RELEASE_LOCK_SCRIPT = "if redis.call('get', KEYS[1]) == ARGV[1] then "
			+ "return redis.call('del', KEYS[1]) else return 0 end";

	private final JedisPool jedisPool;
	private final String redisName;
	private final String host;
	private final int port;
	/**
	 * This value is only returned by getSequence; generateId takes its own sequence argument and
	 * does not read this field.
	 */
	private final int sequence;

	/**
	 * These flags are read and written from different threads, so they are volatile: a write is
	 * seen at once by every reader without locking.
	 */
	private volatile boolean ALIVE = true;
	private volatile boolean EXCEPTION_FALG = false;
	private volatile boolean kill = false;

	public RedisClient(JedisPool jedisPool, String redisName, String host, int port, int sequence) {
		this.jedisPool = jedisPool;
		this.redisName = redisName;
		this.host = host;
		this.port = port;
		this.sequence = sequence;
		// Starts a RedisMonitor thread that holds this instance before the constructor returns, so
		// every RedisClient created brings its own monitor thread.
		new RedisMonitor(this).start();
	}

	public JedisPool getJedisPool() {
		return jedisPool;
	}

	/**
	 * Closing a pooled Jedis hands it back to its pool. A null is ignored.
	 */
	public void returnConnection(Jedis jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * For example, redisName r1 at localhost port 6379 gives r1-localhost:6379.
	 */
	public String getServerName() {
		return redisName + "-" + host + ":" + port;
	}

	public boolean isALIVE() {
		return ALIVE;
	}

	public void setALIVE(boolean alive) {
		ALIVE = alive;
	}

	public boolean isEXCEPTION_FALG() {
		return EXCEPTION_FALG;
	}

	public void setEXCEPTION_FALG(boolean exceptionFlag) {
		EXCEPTION_FALG = exceptionFlag;
	}

	public boolean isKill() {
		return kill;
	}

	public void setKill(boolean kill) {
		this.kill = kill;
	}

	/**
	 * A value that is not Serializable raises NotSerializableException, which is rethrown as
	 * IllegalArgumentException. A null object writes a valid stream and reads back as null.
	 */
	public static byte[] serializable(Object object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot serialize " + object, e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Serialized bytes start with 0xACED, which no UTF-8 text does; anything else is read as text.
	 */
	private static Object toObject(byte[] bytes) {
		// Jedis returns null for a missing key, field or empty pop, so every getter returns null
		// in that case.
		if (bytes == null) {
			return null;
		}
		if (bytes.length < 2 || bytes[0] != (byte) 0xAC || bytes[1] != (byte) 0xED) {
			// Text written through valueBytes, the String overloads or append decodes here as
			// UTF-8.
			return SafeEncoder.encode(bytes);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			// The stored object's class must be on this JVM's class path; a missing class becomes
			// an IllegalStateException.
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("cannot deserialize a value", e);
		}
	}

	private static List<Object> toObjects(List<byte[]> values) {
		List<Object> result = new ArrayList<Object>(values.size());
		for (byte[] value : values) {
			result.add(toObject(value));
		}
		return result;
	}

	private static byte[] valueBytes(Object val) {
		// Strings stay readable as plain text to other Redis clients. Every other value, including
		// boxed numbers, is serialized, and toObject tells the two kinds apart by the header.
		return val instanceof String ? SafeEncoder.encode((String) val) : serializable(val);
	}

	/**
	 * Borrows a connection, runs the call on it and gives it back.
	 */
	private <T> T call(Function<Jedis, T> action) {
		// getResource sits outside the try, so if the pool cannot hand out a connection the
		// exception propagates and there is nothing to return.
		Jedis jedis = jedisPool.getResource();
		try {
			return action.apply(jedis);
		} finally {
			// This runs even when the command throws, so a failed call still gives its connection
			// back.
			returnConnection(jedis);
		}
	}

	public boolean set(String key, Object val, int exp) {
		// SETEX replies OK on success, so any other reply gives false. exp is in seconds.
		return "OK".equals(call(j -> j.setex(SafeEncoder.encode(key), exp, valueBytes(val))));
	}

	public boolean set(Object key, Object val, int exp) {
		// Unlike the String overload, this serializes both key and value, even a String value.
		// Only get(Object) with an equal key finds the entry again.
		return "OK".equals(call(j -> j.setex(serializable(key), exp, serializable(val))));
	}

	public Object get(String key) {
		// A key written by set(Object, ...) is not found here, because that key was stored as
		// serialized bytes.
		return toObject(call(j -> j.get(SafeEncoder.encode(key))));
	}

	public Object get(Object key) {
		return toObject(call(j -> j.get(serializable(key))));
	}

	/**
	 * Returns the number of keys removed, which is 0 or 1 here.
	 */
	public long delete(String key) {
		return call(j -> j.del(key));
	}

	public long delete(byte[] key) {
		return call(j -> j.del(key));
	}

	/**
	 * Serializes the key exactly as set(Object, ...) does, so it removes what that method stored.
	 */
	public long deleteObjectKey(Object key) {
		return delete(serializable(key));
	}

	public boolean checkKeyExisted(Object key) {
		return checkKeyExisted(serializable(key));
	}

	public boolean checkKeyExisted(byte[] key) {
		return call(j -> j.exists(key));
	}

	/**
	 * Returns the length after appending. A missing key starts empty, so appending 2 bytes to it
	 * gives 2.
	 */
	public Long append(byte[] key, byte[] value) {
		return call(j -> j.append(key, value));
	}

	public long increase(String key) {
		// INCR treats a missing key as 0. A value stored serialized is not integer text, so Redis
		// answers with an error.
		return call(j -> j.incr(key));
	}

	public long decrease(String key, int num) {
		return call(j -> j.decrBy(key, num));
	}

	public void deleteAll() {
		call(j -> j.flushDB());
	}

	public String info() {
		return call(j -> j.info());
	}

	public void putToMap(Object mapKey, Object field, Object value) {
		// Field and value are serialized even when they are Strings, so they never match fields
		// written by putStringToMap.
		call(j -> j.hset(serializable(mapKey), serializable(field), serializable(value)));
	}

	public void putStringToMap(String mapKey, String field, String value) {
		call(j -> j.hset(mapKey, field, value));
	}

	public int putToMap(Object mapKey, Map<Object, Object> data) {
		// byte[] keys compare by identity, so this map never merges entries and its size equals
		// data.size().
		Map<byte[], byte[]> fields = new HashMap<byte[], byte[]>();
		for (Map.Entry<Object, Object> entry : data.entrySet()) {
			fields.put(serializable(entry.getKey()), serializable(entry.getValue()));
		}
		call(j -> j.hmset(serializable(mapKey), fields));
		// This reports how many fields were sent, not how many were new.
		return fields.size();
	}

	public int putStringToMap(String mapKey, Map<String, String> data) {
		call(j -> j.hmset(mapKey, data));
		return data.size();
	}

	public Object getFromMap(Object mapKey, Object field) {
		return toObject(call(j -> j.hget(serializable(mapKey), serializable(field))));
	}

	public String getStringFromMap(String mapKey, String field) {
		return call(j -> j.hget(mapKey, field));
	}

	public Map<Object, Object> getMapAll(Object mapKey) {
		Map<Object, Object> result = new HashMap<Object, Object>();
		// Both field and value pass through toObject, so the returned map is keyed by the original
		// field objects, for example Integer 10.
		for (Map.Entry<byte[], byte[]> entry : call(j -> j.hgetAll(serializable(mapKey))).entrySet()) {
			result.put(toObject(entry.getKey()), toObject(entry.getValue()));
		}
		return result;
	}

	public Map<String, String> getStringMapAll(String mapKey) {
		return call(j -> j.hgetAll(mapKey));
	}

	public boolean hexists(Object mapKey, Object field) {
		return call(j -> j.hexists(serializable(mapKey), serializable(field)));
	}

	public boolean hexistsString(String mapKey, String field) {
		return call(j -> j.hexists(mapKey, field));
	}

	public void removeFromMap(Object mapKey, Object field) {
		call(j -> j.hdel(serializable(mapKey), serializable(field)));
	}

	public void addToListLeft(Object listKey, Object value) {
		call(j -> j.lpush(serializable(listKey), serializable(value)));
	}

	public void addToListRight(Object listKey, Object value) {
		call(j -> j.rpush(serializable(listKey), serializable(value)));
	}

	public Object popFromListLeft(Object listKey) {
		return toObject(call(j -> j.lpop(serializable(listKey))));
	}

	public Object popFromListRight(Object listKey) {
		return toObject(call(j -> j.rpop(serializable(listKey))));
	}

	public int getLengthOfList(Object listKey) {
		// LLEN gives 0 for a missing key.
		return call(j -> j.llen(serializable(listKey))).intValue();
	}

	public List<Object> getListAll(Object listKey) {
		// The range 0 to -1 covers the whole list, because -1 counts from the end.
		return toObjects(call(j -> j.lrange(serializable(listKey), 0, -1)));
	}

	public List<Object> getListRange(Object listKey, int start, int size) {
		// Redis ranges include both ends, so start 1 with size 2 reads indexes 1 and 2.
		return toObjects(call(j -> j.lrange(serializable(listKey), start, start + size - 1)));
	}

	public void addToSortedSet(String setKey, String value, double score) {
		call(j -> j.zadd(setKey, score, value));
	}

	public void addToSortedSet(Object setKey, Object value, double score) {
		call(j -> j.zadd(serializable(setKey), score, serializable(value)));
	}

	public Set<String> getSortedSetRange(String sortKey, int start, int size) {
		// Members come back in ascending score order, so start 0 with size 2 returns the two
		// lowest scores.
		return call(j -> j.zrange(sortKey, start, start + size - 1));
	}

	public Set<String> getSortedSetRangeReverse(String sortKey, int start, int size) {
		// These are the same indexes, counted from the highest score down.
		return call(j -> j.zrevrange(sortKey, start, start + size - 1));
	}

	public long removeFromSortedSetByScore(String keySet, double score) {
		// min and max are both score, so only members with exactly that score are removed, and
		// their count is returned.
		return call(j -> j.zremrangeByScore(keySet, score, score));
	}

	public void publish(String channel, String message) {
		// The message goes to this server alone; subscribers connected to other servers do not
		// receive it.
		call(j -> j.publish(channel, message));
	}

	public void publish(Object channel, Object message) {
		call(j -> j.publish(serializable(channel), serializable(message)));
	}

	public boolean tryLock(String lockKey, String lockValue, int expireTime) {
		// NX with EX creates the key only if it is absent and sets an expireTime-second lifetime
		// in the same command. A key that is already taken gets a null reply, which gives false.
		return "OK".equals(call(j -> j.set(lockKey, lockValue, "NX", "EX", expireTime)));
	}

	public boolean releaseLock(String lockKey, String lockValue) {
		Object deleted = call(j -> j.eval(RELEASE_LOCK_SCRIPT, Collections.singletonList(lockKey),
				Collections.singletonList(lockValue)));
		// EVAL returns the script's integer as a Long, so only a real delete counts as released.
		return Long.valueOf(1).equals(deleted);
	}

	/**
	 * The n-th id of this server (sequence s of count servers) is initial + (n - 1) * count + s - 1,
	 * so each server takes its own residue and ids from different servers never meet.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Number> T generateId(String business, T initial, int sequence, int count) {
		// The counter key is the business name itself and is shared by every caller on this
		// server. The first call sees n = 1.
		long n = call(j -> j.incr(business));
		// With initial 1000 and count 2, sequence 1 yields 1000, 1002, 1004 and sequence 2 yields
		// 1001, 1003. The sequences stay apart only when sequence is within 1..count.
		long id = initial.longValue() + (n - 1) * count + sequence - 1;
		// Any Number other than Integer yields a Long. The int cast keeps only the low 32 bits.
		if (initial instanceof Integer) {
			return (T) Integer.valueOf((int) id);
		}
		return (T) Long.valueOf(id);
	}
}
