/*
 * Runs a background thread that, in an endless loop paced by the proxy's HA interval, retries
 * servers it has taken down and restores those that answer a ping, then takes down each proxy
 * client no longer alive. Down servers are kept as "host:port=sequence" strings so the sequence
 * can be handed back on recovery.
 */
package com.aldarix.redisclient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class RedisProxyHA extends Thread{
	RedisProxy proxy;
	String redisPass="";
	boolean needAuth = false;
	/**
	 * A set, so a client reported dead on several passes is recorded once.
	 */
	Set<String> downlines = new HashSet<String>();
	public Logger logger = Logger.getLogger("redis");
	public RedisProxyHA(RedisProxy proxy){
		this.proxy = proxy;
		setName("RedisProxyHAThread");
		if (proxy.getRedisPass().length() != 0) {
			this.redisPass = proxy.getRedisPass();
			this.needAuth = true;
		}
	}
	
	public void run(){
		Integer baseSleep = proxy.getProxyhatime();
		while (true) {
			try {
				if (!downlines.isEmpty()) {
					Iterator<String> iterator = downlines.iterator();
					while (iterator.hasNext()) {
						String hostAndPortAndSeq = iterator.next();
						String redisHostAndPort = hostAndPortAndSeq.split("=")[0];
						int sequence = Integer.valueOf(hostAndPortAndSeq
								.split("=")[1]);
						String host = redisHostAndPort.split(":")[0];
						int port = Integer.valueOf(redisHostAndPort
								.split(":")[1]);
						if (checkIsAlive(host, port)) {
							proxy.upline(redisHostAndPort, sequence);
							// Removing through the iterator keeps the loop valid while entries are
							// dropped.
							iterator.remove();
							logger.info("[" + redisHostAndPort
									+ "] had recovered.");
						}
					}
				}
				// Runs after the recovery check, so a server dropped here is first retried on the
				// next pass.
				for (RedisClient redisClient : proxy.getRedisClients().values()) {
						if (!redisClient.isALIVE()) {
							downlines.add(redisClient.getHost() + ":"
									+ redisClient.getPort() + "="
									+ redisClient.getSequence());
							proxy.downline(redisClient);
						}
				}
			} catch (Exception ee) {
				logger.error(ee.getMessage(),ee);
			} finally {
				try {
					// Sleeping in finally paces passes that threw as well.
					Thread.sleep(baseSleep);
				} catch (Exception e) {
				}
			}
		}
	}
	
	private boolean checkIsAlive(String ip, int port) {
		Jedis jedis = null;
		try {
			jedis = new Jedis(ip, port);
			// Authenticates only when the proxy had a non-empty password.
			if (this.needAuth) {
				jedis.auth(this.redisPass);
			}
			// 如果没有问题，必然返回 PONG
				return jedis.ping().equals("PONG");
		} catch (Exception e) {
			// 抓到任何异常都当作不可用
		} finally {
			jedis.close();
		}
		return false;
	}

}
