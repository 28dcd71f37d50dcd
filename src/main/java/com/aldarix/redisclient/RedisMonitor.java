/*
 * Probes one RedisClient's pool from a background thread until the client's kill flag is set,
 * keeping its alive and exception flags current. Each round waits in one-second steps, then
 * borrows and returns a connection up to three times. Three failures mark the server down and
 * shorten the wait to five seconds. A success after a down state marks it back up and restores the
 * configured wait.
 */
package com.aldarix.redisclient;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisMonitor extends Thread {
	
	private final static Logger logger = Logger.getLogger("redis");
	
	private RedisClient redisClient;
	
	/**
	 * Milliseconds between healthy probes; a non-empty redis.monitortime replaces it, and a
	 * non-numeric value makes the constructor throw.
	 */
	private int monitortime = 30000;
	
	public RedisMonitor(RedisClient redisClient){
		this.redisClient=redisClient;
		this.setName("RedisMonitor" + redisClient.getServerName());
		
		String monitorTime = Config.getInstance().getPropertiesValue("redis.monitortime");
		if (monitorTime != null && !"".equals(monitorTime)) {
			monitortime = Integer.valueOf(monitorTime);
		}
	}
	
	public void run(){
		
		Integer sleepTime= monitortime;
		int baseSleepTime=1000;
		
		while (!redisClient.isKill()) {
			try {
				//分解正常探测时间，直到服务故障
				int n=sleepTime/baseSleepTime;
				for (int i = 0; i < n; i++) {
					if(redisClient.isEXCEPTION_FALG() && redisClient.isALIVE()){
						break;
					}
					Thread.sleep(baseSleepTime);
				}
				
				Jedis jedis = null;
				int errorTimes=0;
				for(int i=0;i<3;i++){
					try {
						jedis = redisClient.getJedisPool().getResource();
						if(jedis==null){
							errorTimes++;
							continue;
						}
						redisClient.returnConnection(jedis);
						break;
					}catch (Exception e) {
						logger.error(this.getName()+","+e.getMessage(),e);
						
						JedisPool pool=redisClient.getJedisPool();
						logger.error(this.getName()+",getNumActive:"+pool.getNumActive()
								+",getNumIdle:"+pool.getNumIdle()+",getNumWaiters:"+pool.getNumWaiters());
						
						errorTimes++;
					}
				}
				
				if(errorTimes==3){
					redisClient.setALIVE(false);
					redisClient.setEXCEPTION_FALG(true);
					logger.error("redis["+redisClient.getServerName()+"] connect error");
					sleepTime=5000;
				}else{
					if(!redisClient.isALIVE()){
						redisClient.setALIVE(true);
						sleepTime= monitortime;
						logger.info("redis["+redisClient.getServerName()+"] recover");
					}
					redisClient.setEXCEPTION_FALG(false);
				}

			} catch (Exception e) {
				logger.error(this.getName()+","+e.getMessage(),e);
			}
		}
	}

}
