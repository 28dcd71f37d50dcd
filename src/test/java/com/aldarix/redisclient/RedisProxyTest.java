/*
 * Starts two password-protected redis-server processes before any test, gets the RedisProxy
 * singleton, and stops the servers after all tests. Every test shares those servers and that
 * proxy, so each test clears the keys it relies on, and deleteAllEmptiesEveryServer wipes both
 * servers. Assertions go through the proxy and are often checked again over a raw Jedis
 * connection, which jedisFor opens on the server the proxy picks for a key. The failover test
 * kills and restarts the second server, and replaces its entry in servers.
 */
package com.aldarix.redisclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Runs RedisProxy against two real redis-server processes, the ones that
 * src/test/resources/redis.properties names.
 */
public class RedisProxyTest {

	/**
	 * This password is passed to --requirepass, so every raw connection the test opens must AUTH
	 * with it.
	 */
	private static final String PASSWORD = "secret";
	private static final int[] PORTS = { 16391, 16392 };
	/**
	 * Indexed like PORTS. The failover test puts a new process at index 1, so stopServers stops
	 * the restarted one.
	 */
	private static final Process[] servers = new Process[PORTS.length];
	private static RedisProxy proxy;

	@BeforeClass
	public static void startServers() throws Exception {
		for (int i = 0; i < PORTS.length; i++) {
			servers[i] = startServer(PORTS[i]);
		}
		proxy = RedisProxy.getInstance();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		for (Process server : servers) {
			server.destroy();
			// Waiting for the process to exit frees the port before the next step runs.
			server.waitFor();
		}
	}

	private static Process startServer(int port) throws Exception {
		// With no RDB snapshots and no append-only file, each server starts empty and writes
		// nothing to disk. Its output goes to target/redis-<port>.log, which needs the target
		// directory to exist.
		Process server = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
				"--requirepass", PASSWORD, "--save", "", "--appendonly", "no").redirectErrorStream(true)
						.redirectOutput(new File("target", "redis-" + port + ".log")).start();
		// A fresh process may refuse connections for a while, so any exception during the ping
		// counts as not ready and the check is tried again.
		await("redis-server on port " + port + " answers", () -> {
			try (Jedis jedis = jedis(port)) {
				return "PONG".equals(jedis.ping());
			} catch (Exception e) {
				return false;
			}
		});
		return server;
	}

	private static Jedis jedis(int port) {
		Jedis jedis = new Jedis("localhost", port);
		jedis.auth(PASSWORD);
		return jedis;
	}

	private static Jedis jedisFor(byte[] key) {
		// Opens a raw connection on the server the proxy chooses for these key bytes, so the
		// assertions look where the proxy wrote.
		return jedis(proxy.getService(key).getPort());
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms for up to 20 seconds. fail throws AssertionError, which ends the loop
		// and the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			Thread.sleep(100);
		}
	}

	@Test
	public void valuesByStringKey() {
		assertTrue(proxy.set("user:name", "alice"));
		assertEquals("alice", proxy.get("user:name"));
		try (Jedis jedis = jedisFor("user:name".getBytes())) {
			assertEquals("alice", jedis.get("user:name"));
			long ttl = jedis.ttl("user:name");
			// A set without an expiry is expected to get a 600-second lifetime. Accepting down to
			// 591 leaves a few seconds of slack.
			assertTrue("ttl " + ttl, ttl > 590 && ttl <= 600);
		}
		// A List value is serialized, and get turns the bytes back into an equal List.
		assertTrue(proxy.set("user:ids", Arrays.asList(1, 2), 60));
		assertEquals(Arrays.asList(1, 2), proxy.get("user:ids"));
		assertEquals(1, proxy.delete("user:name"));
		assertNull(proxy.get("user:name"));
	}

	@Test
	public void valuesByObjectKey() {
		Object key = Arrays.asList("user", 7);
		assertTrue(proxy.set(key, "bob", 60));
		assertEquals("bob", proxy.get(key));
		assertTrue(proxy.checkKeyExisted(key));
		assertEquals(1, proxy.deleteObject(key));
		assertFalse(proxy.checkKeyExisted(key));
		assertNull(proxy.get(key));
	}

	@Test
	public void appendToByteKey() {
		byte[] key = "note".getBytes();
		proxy.delete(key);
		// APPEND returns the new length: 2 after "ab" and 4 after "cd".
		assertEquals(Long.valueOf(2), proxy.append(key, "ab".getBytes()));
		assertEquals(Long.valueOf(4), proxy.append(key, "cd".getBytes()));
		// The appended bytes carry no serialization header, so get returns them as the String
		// abcd.
		assertEquals("abcd", proxy.get("note"));
		assertTrue(proxy.checkKeyExisted(key));
		assertEquals(1, proxy.delete(key));
		assertFalse(proxy.checkKeyExisted(key));
	}

	@Test
	public void counters() {
		proxy.delete("visits");
		assertEquals(1, proxy.increase("visits"));
		assertEquals(2, proxy.increase("visits"));
		// Without an amount, decrease subtracts 1, so 2 becomes 1; subtracting 5 more gives -4.
		assertEquals(1, proxy.decrease("visits"));
		assertEquals(-4, proxy.decrease("visits", 5));
	}

	@Test
	public void hashes() {
		proxy.delete("profile");
		proxy.putStringToMap("profile", "city", "Oslo");
		Map<String, String> more = new HashMap<String, String>();
		more.put("lang", "no");
		more.put("zone", "CET");
		// The return is the 2 fields passed, not the hash's total of 3.
		assertEquals(2, proxy.putStringToMap("profile", more));
		assertEquals("Oslo", proxy.getStringFromMap("profile", "city"));
		assertTrue(proxy.hexistsString("profile", "zone"));
		// Adding city makes the expected map match all three stored fields.
		more.put("city", "Oslo");
		assertEquals(more, proxy.getStringMapAll("profile"));

		Object key = Arrays.asList("cart", 1);
		proxy.deleteObject(key);
		proxy.putToMap(key, 10, "apple");
		Map<Object, Object> items = new HashMap<Object, Object>();
		items.put(20, "pear");
		// The return counts only the one entry in items, not the fields already in the hash.
		assertEquals(1, proxy.putToMap(key, items));
		assertEquals("apple", proxy.getFromMap(key, 10));
		items.put(10, "apple");
		// Integer fields come back deserialized, so the result equals a map keyed by 10 and 20.
		assertEquals(items, proxy.getMapAll(key));
		proxy.removeFromMap(key, 10);
		assertFalse(proxy.hexists(key, 10));
		assertTrue(proxy.hexists(key, 20));
	}

	@Test
	public void lists() {
		Object key = Arrays.asList("queue", 1);
		proxy.deleteObject(key);
		assertEquals(0, proxy.getLengthOfList(key));
		// A missing list has length 0 and pops as null.
		assertNull(proxy.popFromListLeft(key));
		proxy.addToListRight(key, "b");
		proxy.addToListRight(key, "c");
		// A left push puts a before b and c, which gives a, b, c.
		proxy.addToListLeft(key, "a");
		assertEquals(Arrays.asList("a", "b", "c"), proxy.getListAll(key));
		// Start 1 with size 1 reads only index 1.
		assertEquals(Arrays.asList("b"), proxy.getListRange(key, 1, 1));
		assertEquals(3, proxy.getLengthOfList(key));
		assertEquals("a", proxy.popFromListLeft(key));
		assertEquals("c", proxy.popFromListRight(key));
		assertEquals(1, proxy.getLengthOfList(key));
	}

	@Test
	public void sortedSets() {
		proxy.delete("ranking");
		proxy.addToSortedSet("ranking", "low", 1);
		proxy.addToSortedSet("ranking", "mid", 2);
		proxy.addToSortedSet("ranking", "high", 3);
		assertEquals(Arrays.asList("low", "mid"), Arrays.asList(proxy.getSortedSetRange("ranking", 0, 2).toArray()));
		// Descending order is high, mid, low, and start 1 with size 2 skips high.
		assertEquals(Arrays.asList("mid", "low"),
				Arrays.asList(proxy.getSortedSetRangeReverse("ranking", 1, 2).toArray()));
		// Only mid has a score of exactly 2.
		assertEquals(1, proxy.removeFromSortedSetByScore("ranking", 2));
		assertEquals(Arrays.asList("low", "high"), Arrays.asList(proxy.getSortedSetRange("ranking", 0, 5).toArray()));

		Object key = Arrays.asList("ranking", 2);
		byte[] rawKey = RedisClient.serializable(key);
		proxy.deleteObject(key);
		proxy.addToSortedSet(key, 42, 1.5);
		try (Jedis jedis = jedisFor(rawKey)) {
			// Both the key and the member are looked up by their serialized bytes, the form the
			// object overload stores.
			assertEquals(Double.valueOf(1.5), jedis.zscore(rawKey, RedisClient.serializable(42)));
		}
	}

	@Test
	public void publishReachesSubscriber() throws Exception {
		CountDownLatch subscribed = new CountDownLatch(1);
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		JedisPubSub subscriber = new JedisPubSub() {
			@Override
			public void onSubscribe(String channel, int subscribedChannels) {
				// The latch holds the publish until the subscription is in place; a message
				// published earlier would reach no subscriber and be lost.
				subscribed.countDown();
			}

			@Override
			public void onMessage(String channel, String message) {
				received.add(message);
				// Unsubscribing after the first message makes subscribe return, so the listener
				// thread ends.
				unsubscribe();
			}
		};
		Thread listener = new Thread(() -> {
			// Messages reach only subscribers on the server where they are published, so the
			// listener connects where the proxy routes the channel name.
			try (Jedis jedis = jedisFor("news".getBytes())) {
				jedis.subscribe(subscriber, "news");
			}
		});
		listener.start();
		assertTrue(subscribed.await(5, TimeUnit.SECONDS));
		proxy.publish("news", "hello");
		assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
		listener.join(5000);
	}

	@Test
	public void lock() {
		proxy.delete("lock:order");
		assertTrue(proxy.tryLock("lock:order", "owner", 30));
		assertFalse(proxy.tryLock("lock:order", "other", 30));
		// A release with the wrong value fails and leaves the lock held, because the script
		// compares the stored value.
		assertFalse(proxy.releaseLock("lock:order", "other"));
		assertTrue(proxy.releaseLock("lock:order", "owner"));
		// After the owner's release, the key is free for another value.
		assertTrue(proxy.tryLock("lock:order", "other", 30));
	}

	@Test
	public void generateIdGivesDistinctIdsOfTheInitialType() {
		Set<Object> ids = new HashSet<Object>();
		for (int i = 0; i < 20; i++) {
			// Twenty calls must give twenty distinct Long ids, none below the initial 1000.
			Long id = proxy.generateId("order", 1000L);
			assertTrue("id " + id, id >= 1000L);
			ids.add(id);
		}
		assertEquals(20, ids.size());
		// An Integer initial must yield an Integer id.
		Object id = proxy.generateId("ticket", 5);
		assertEquals(Integer.class, id.getClass());
	}

	@Test
	public void cacheStateHoldsEveryServersInfo() {
		String state = proxy.cacheState();
		for (int port : PORTS) {
			// Each server's INFO reply contains a tcp_port line, so finding both ports shows that
			// cacheState includes every server.
			assertTrue(state.contains("tcp_port:" + port));
		}
	}

	@Test
	public void deleteAllEmptiesEveryServer() {
		for (int i = 0; i < 20; i++) {
			proxy.set("temp:" + i, "x");
		}
		proxy.deleteAll();
		for (int port : PORTS) {
			try (Jedis jedis = jedis(port)) {
				// Both databases must be empty, not only the servers that the temp keys went to.
				assertEquals(Long.valueOf(0), jedis.dbSize());
			}
		}
	}

	@Test
	public void roundKeepsTwoDecimals() {
		// Expects round to return a String with two decimals.
		assertEquals("3.14", proxy.round(3.14159));
	}

	@Test
	public void keysStayOnOneServerAndSpreadOverAll() {
		for (int i = 0; i < 1000; i++) {
			assertTrue(proxy.set("route:" + i, "v" + i));
		}
		int total = 0;
		for (int port : PORTS) {
			try (Jedis jedis = jedis(port)) {
				int count = jedis.keys("route:*").size();
				// Each server must hold at least 334 of the 1000 keys, more than a third. The
				// total of 1000 shows that each key landed on exactly one server.
				assertTrue("port " + port + " holds " + count, count >= 334);
				total += count;
			}
		}
		assertEquals(1000, total);
		for (int i = 0; i < 1000; i++) {
			assertEquals("v" + i, proxy.get("route:" + i));
		}
	}

	@Test
	public void failoverMovesKeysToTheLiveServerAndBack() throws Exception {
		AtomicInteger downReports = new AtomicInteger();
		AppenderSkeleton counter = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				// Counts only the connect error messages for the second server's port.
				if (String.valueOf(event.getMessage()).endsWith(PORTS[1] + "] connect error")) {
					downReports.incrementAndGet();
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		// The appender is attached to the redis logger only for the time the dead server is being
		// detected.
		Logger.getLogger("redis").addAppender(counter);
		servers[1].destroy();
		servers[1].waitFor();
		// Writes fail until the proxy stops using the dead server. The wait ends when all 100
		// writes succeed in one round.
		await("every key is written through the live server", () -> {
			for (int i = 0; i < 100; i++) {
				if (!proxy.set("fail:" + i, "v" + i)) {
					return false;
				}
			}
			return true;
		});
		Logger.getLogger("redis").removeAppender(counter);
		// A down server is probed again only every 5000 ms, not in a tight loop.
		assertTrue("reported down " + downReports + " times", downReports.get() <= 2);
		// Every key must now sit on the first server and still read back through the proxy.
		try (Jedis jedis = jedis(PORTS[0])) {
			for (int i = 0; i < 100; i++) {
				assertEquals("v" + i, jedis.get("fail:" + i));
				assertEquals("v" + i, proxy.get("fail:" + i));
			}
		}

		// The server restarts empty on the same port. The wait ends once any back key lands on it,
		// which shows the proxy routes to it again.
		servers[1] = startServer(PORTS[1]);
		await("the restarted server gets keys again", () -> {
			for (int i = 0; i < 100; i++) {
				proxy.set("back:" + i, "v" + i);
			}
			try (Jedis jedis = jedis(PORTS[1])) {
				return !jedis.keys("back:*").isEmpty();
			}
		});
	}
}
