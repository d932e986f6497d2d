/*
 * Stores authentication tokens as Redis hashes for AbstractAuthenticationDecorator. initialize
 * finds the configured redis section by data source name and builds a JedisPool, which dispose
 * closes. loadToken and saveToken each borrow one connection and convert between hash and token
 * through mapToToken and tokenToMap. For non-persistent tokens they also set a sliding expiry of
 * getSlide() seconds on both read and write, so such a session lapses after that long without
 * requests.
 */
package org.xx.armory.rpc.decorators;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.ConfigurationException;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.data.RedisSection;
import org.xx.armory.db.JedisPoolFactory;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.security.AuthenticationToken;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

/**
 * 基于redis的 {@link Decorator}，用来进行身份认证，参考{@link
 * AbstractAuthenticationDecorator}。<br>
 * token 以 Hash 保存在键"armory.token:{appName}.{tokenId}"下，字段包括：<br><ul>
 * <li>__uid：用户id</li>
 * <li>__persist："true"或者"false"，该token是否是持久化保存的</li>
 * <li>其他字段：token中的自定义属性，格式见{@link #tokenToMap(AuthenticationToken)}</li>
 * </ul>
 */
@SuppressWarnings("unused")
public final class RedisAuthenticationDecorator extends AbstractAuthenticationDecorator implements Decorator {
	/**
	 * Key prefix; with the default app name, tokenId "abc" maps to "armory.token:app.abc".
	 */
	private static final String TABLE_NAME = "armory.token";
	private static final String DEFAULT_APP_NAME = "app";
	private final Logger logger = LoggerFactory.getLogger(RedisAuthenticationDecorator.class);
	/**
	 * Namespaces keys per application; setAppName stores the value as given, without trimming.
	 */
	private String appName = DEFAULT_APP_NAME;
	/**
	 * The name passed to getRedis in initialize, so it has to be set before initialization.
	 */
	private String dataSourceName;
	/**
	 * Stays null until initialize; loadToken, saveToken and dispose all use it directly.
	 */
	private JedisPool pool = null;

	public RedisAuthenticationDecorator() {
		super();
	}

	private String key(String tokenId) {
		return TABLE_NAME + ":" + appName + "." + tokenId;
	}

	private String keysPattern() {
		return TABLE_NAME + ":" + appName + ".*";
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		assertNotInitialized();
		this.appName = appName;
	}

	/**
	 * 具体 armory json中 data 节点下 redis 对象的数据源名，用法参考<br><ul>
	 * <li>{@code ConfigurationData#getRedis(String)}</li>
	 * </ul><br>
	 *
	 * @return 具体 armory json中 data 节点下 redis 对象的数据源名
	 */
	public final String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * 具体 armory json中 data 节点下 redis 对象的数据源名，用法参考<br><ul>
	 * <li>{@code ConfigurationData#getRedis(String)}</li>
	 * </ul><br>
	 *
	 * @param dataSourceName 具体armory json中 data 节点下 redis 对象的数据源名
	 */
	public final void setDataSourceName(String dataSourceName) {
		assertNotInitialized();
		this.dataSourceName = Validators.notBlank(dataSourceName, "dataSourceName").trim();
	}

	@Override
	@SuppressWarnings("RedundantThrows")
	public void initialize() throws Exception {
		super.initialize();

		RedisSection rs = ConfigurationManager.getConfiguration().getData().getRedis(getDataSourceName());
		// A missing section fails initialization with a ConfigurationException instead of leaving
		// the pool unset.
		if (rs == null)
			throw new ConfigurationException("cannot find redis data source: " + getDataSourceName());
		pool = JedisPoolFactory.createPool(rs.getUri(), rs.getTimeout());
	}

	@Override
	@SuppressWarnings("RedundantThrows")
	public void dispose() throws Exception {
		pool.close();
		super.dispose();
	}

	/**
	 * 获取{@link JedisPool}的具体实例，用于实现{@link #loadToken(String)}和{@link
	 * #saveToken(String, AuthenticationToken)}。
	 *
	 * @return 具体的{@link JedisPool}实例
	 */
	@SuppressWarnings("WeakerAccess")
	protected JedisPool getPool() {
		return pool;
	}

	@Override
	protected final AuthenticationToken loadToken(String tokenId) {
		tokenId = Validators.notBlank(tokenId, "tokenId").trim();

		// Try-with-resources returns the connection to the pool. Any exception in this block,
		// including Redis errors, is rethrown as an IllegalStateException, which aborts the
		// invocation.
		try (Jedis jedis = getPool().getResource()) {
			String key = key(tokenId);
			logger.trace("load token from redis(key={})", key);
			// A missing key yields an empty map from hgetAll, which mapToToken turns into null, so
			// the guest branch below handles unknown token ids.
			AuthenticationToken result = mapToToken(jedis.hgetAll(key));
			if (result != null)
				logger.trace("loaded token {} from redis(key={})", result, key);
			else {
				result = AuthenticationToken.guest(); // 未找到时使用 guest 替代
				logger.trace("null loaded, use guest token {} instead redis(key={})", result, key);
			}
			// Runs on every load, so each request restarts the countdown of a non-persistent
			// token. On a key that does not exist, Redis EXPIRE has no effect.
			if (!result.isPersist()) { // 非持久化数据才触发滑动过期
				jedis.expire(key, getSlide()); // 做过期处理
				logger.trace("expire redis(key={}) after {} seconds", key, getSlide());
			}
			return result;
		}
		catch (Exception ex) {
			// 加载异常就中断运行
			throw new IllegalStateException("cannot load token", ex);
		}
	}

	@Override
	public void saveToken(String tokenId, AuthenticationToken token) {
		tokenId = Validators.notBlank(tokenId, "tokenId").trim();

		try (Jedis jedis = getPool().getResource()) {
			String key = key(tokenId);
			if (token != null) { // 如果 token 不为空，保存 token 数据
				logger.trace("save token {} to redis(key={})", token, key);
				// MULTI queues the delete, the write and the expiry, and EXEC applies them
				// together. Fields dropped from the token therefore vanish instead of lingering
				// next to the new ones.
				Transaction transaction = jedis.multi(); // 先删除原有的 Hash，已移除的属性不再保留
				transaction.del(key);
				transaction.hmset(key, tokenToMap(token));
				if (!token.isPersist()) // 非持久化数据保存后也开始滑动过期
					transaction.expire(key, getSlide());
				transaction.exec();
			}
			else { // 如果 token 为空，删除该 tokenId 下原来保存的数据
				logger.trace("delete existed token from redis(key={})", key);
				// A null token just removes the hash; a single command needs no transaction.
				jedis.del(key); // 删除原来已经保存的值
			}
		}
		catch (Exception ex) {
			throw new IllegalStateException("cannot save token", ex);
		}
	}

	@Override
	protected void signIn(AuthenticationToken token) {
		// Only checks that the token is not null; the base class calls this from done before the
		// token is saved.
		Validators.notNull(token, "token");
	}

}
