/*
 * Calls the shared RedisProxy the way an application would. It writes and reads a string, clears a
 * counter and increments it twice, so the second increment prints 2. It then takes a lock that a
 * second owner cannot get until the first owner releases it.
 */
import com.aldarix.redisclient.RedisProxy;

/**
 * Tries the library as a caller would, against the redis-server named in redis.properties
 * (localhost:6379).
 */
public class Example {

	public static void main(String[] args) {
		RedisProxy proxy = RedisProxy.getInstance();

		proxy.set("example:greeting", "hello");
		System.out.println("get example:greeting -> " + proxy.get("example:greeting"));

		proxy.delete("example:visits");
		proxy.increase("example:visits");
		System.out.println("increase example:visits twice -> " + proxy.increase("example:visits"));

		System.out.println("tryLock example:lock -> " + proxy.tryLock("example:lock", "me", 10));
		// This fails while "me" still holds the key, which is for up to 10 seconds.
		System.out.println("tryLock example:lock again -> " + proxy.tryLock("example:lock", "you", 10));
		System.out.println("releaseLock example:lock -> " + proxy.releaseLock("example:lock", "me"));

		// The monitor and HA threads never end.
		System.exit(0);
	}
}
