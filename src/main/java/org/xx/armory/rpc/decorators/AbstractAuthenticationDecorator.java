package org.xx.armory.rpc.decorators;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.CryptographicException;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.rpc.RpcCookie;
import org.xx.armory.rpc.RpcRequest;
import org.xx.armory.rpc.RpcResponse;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.KeyStorage;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;

/**
 * 基于令牌的{@link Decorator}，用来进行身份认证。<br>
 * before()：从请求的 cookie 中读取并解密 token-id，根据 token-id 加载 token 并放入 serviceContext；<br>
 * done()：比较新旧 token，触发{@link #signIn(AuthenticationToken)}或{@link #signOut(AuthenticationToken)}，
 * 保存 token，并把加密后的 token-id 写回 cookie。<br>
 * 子类必须实现{@link #loadToken(String)}和{@link #saveToken(String, AuthenticationToken)}来持久化 token。
 *
 * @see #loadToken(String)
 * @see #saveToken(String, AuthenticationToken)
 */
@SuppressWarnings("unused")
public abstract class AbstractAuthenticationDecorator extends AbstractDecorator implements Decorator {
	protected static final int MILLISECONDS_PER_SECOND = 1000;
	protected static final int SECONDS_PER_MINUTE = 60;
	protected static final int MINUTES_PER_ONE_YEAR = 60 * 24 * 365;
	protected static final String TOKEN_COOKIE_NAME = "__auth__";
	protected static final String DEFAULT_PATH = "/";
	protected static final String UID_KEY_NAME = "__uid";
	protected static final String PERSIST_KEY_NAME = "__persist";
	private static final String DEFAULT_KEY_NAME = "default";
	/**
	 * 20 * 60 = 1200 seconds of sliding expiry, unless setSlide changes it.
	 */
	private static final int DEFAULT_SLIDE = 20 * SECONDS_PER_MINUTE;
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
	/**
	 * Allows an optional minus sign, an integer part with no leading zeros, and an optional
	 * fraction. The integer part is optional too, so ".5" and "-.5" match. A lone "-" also
	 * matches, and Long.parseLong then throws, which is caught and logged.
	 */
	private static final Pattern NUMBER_PATTERN =
			Pattern.compile("^-?(0|([1-9][0-9]*))?(\\.\\d+)?$", Pattern.DOTALL);
	/**
	 * The first character of a stored value marks its type on read. These two characters must stay
	 * equal to the case labels in mapToToken.
	 */
	private static char STRING_QUOTE_CHAR = '"';
	private static char DATE_QUOTE_CHAR = '/';
	private final Logger logger = LoggerFactory.getLogger(AbstractAuthenticationDecorator.class);
	private String domain = ""; // 存cookie的域名
	private String path = DEFAULT_PATH; // 存cookie的路径
	private String keyName = DEFAULT_KEY_NAME; // 加解密 token-id 的密钥名
	private int slide = DEFAULT_SLIDE; // 后端保存token默认滑动时间(s)

	/**
	 * 无参数构造方法。
	 */
	protected AbstractAuthenticationDecorator() {
		super();
	}

	/**
	 * 将文本解析成日期。
	 *
	 * @param text 要被解析的字符串
	 *
	 * @return 解析到的日期对象
	 *
	 * @throws ParseException 解析异常时抛出
	 */
	protected Date parseDate(String text) throws ParseException {
		// A new formatter is made per call because SimpleDateFormat keeps mutable state and cannot
		// be shared across concurrent requests.
		return new SimpleDateFormat(DATE_FORMAT).parse(text);
	}

	/**
	 * 将日期格式化成文本。
	 *
	 * @param date 要被格式化的日期
	 *
	 * @return 格式化过后的文本
	 */
	protected String formatDate(Date date) {
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * 将 AuthenticationToken 序列化成 Map，方便子类存入 Hash 等结构。<br>
	 * 字符串转义后用双引号包裹，日期格式化后用"/"包裹，BigDecimal 写成普通小数，枚举写成用双引号包裹的名称，
	 * 其他数字和布尔值直接写成文本，其余类型记录警告后忽略。<br>
	 * 可以与{@link #mapToToken(Map)}一起重写来支持其他类型。
	 *
	 * @param token 要被序列化的token
	 *
	 * @return 序列化过后的 Map，token 为 null 时返回空 Map
	 */
	@SuppressWarnings({"DuplicatedCode", "ConstantConditions"})
	protected Map<String, String> tokenToMap(AuthenticationToken token) {
		// The empty map is immutable, so callers must not add to it.
		if (token == null)
			return Collections.emptyMap();

		Map<String, String> m = new LinkedHashMap<>();
		// The reserved entries go first and LinkedHashMap keeps that order. A token item with the
		// same name would replace them.
		m.put(UID_KEY_NAME, token.getUserId());
		m.put(PERSIST_KEY_NAME, String.valueOf(token.isPersist()));
		token.forEach(item -> {
			String itemKey = item.getName();
			Object itemValue = item.getObject();
			if (itemValue instanceof String) {
				// Quoting keeps a string such as "42" a string on read, instead of turning it into
				// a number.
				m.put(itemKey, StringUtils.wrap(StringEscapeUtils.escapeJava((String) itemValue), STRING_QUOTE_CHAR));
			}
			else if (itemValue instanceof Date) {
				m.put(itemKey, StringUtils.wrap(formatDate((Date) itemValue), DATE_QUOTE_CHAR));
			}
			else if (itemValue instanceof BigDecimal) {
				// Plain form avoids exponents, so 1E+3 is written as "1000". Having no '.', it
				// reads back as a Long, while "1.50" reads back as a BigDecimal.
				m.put(itemKey, ((BigDecimal) itemValue).toPlainString());
			}
			else if (itemValue instanceof Enum) {
				// Enums are written as quoted names, so they read back as plain strings.
				m.put(itemKey, StringUtils.wrap(((Enum) itemValue).name(), STRING_QUOTE_CHAR));
			}
			else if ((itemValue instanceof Number) || (itemValue instanceof Boolean)) {
				// A Double in exponent form, such as "1.0E10", does not match NUMBER_PATTERN on
				// read and is dropped with a warning.
				m.put(itemKey, itemValue.toString());
			}
			else
				logger.warn("cannot write {}:{} {} to map", itemKey, itemValue.getClass(), itemValue);
		});
		return m;
	}

	/**
	 * 将 Map 反序列化成 Token，与{@link #tokenToMap(AuthenticationToken)}的格式对应，无法解析的项记录警告后忽略。<br>
	 * 可以与{@link #tokenToMap(AuthenticationToken)}一起重写来支持其他类型。
	 *
	 * @param m 要被反序列化的 Map
	 *
	 * @return 反序列化得到的 Token，Map 为 null 或空时返回 null
	 */
	@SuppressWarnings({"DuplicatedCode", "SwitchStatementWithTooFewBranches"})
	protected AuthenticationToken mapToToken(Map<String, String> m) {
		if ((m == null) || m.isEmpty())
			return null;

		// A missing __uid gives an empty user id. A missing or unrecognised __persist gives false.
		String userId = m.getOrDefault(UID_KEY_NAME, "");
		boolean persist = BooleanUtils.toBoolean(m.getOrDefault(PERSIST_KEY_NAME, ""));
		AuthenticationToken result = new AuthenticationToken(userId, persist);
		for (Map.Entry<String, String> me : m.entrySet()) {
			if (UID_KEY_NAME.equals(me.getKey())) continue;
			if (PERSIST_KEY_NAME.equals(me.getKey())) continue;
			String name = StringUtils.trimToNull(me.getKey());
			String txt = StringUtils.trimToNull(me.getValue());
			// Blank names and blank values are skipped silently.
			if ((name == null) || (txt == null)) continue;
			switch (txt.codePointAt(0)) {
				case '"':
					// unwrap strips the quotes only when both ends carry them.
					result.putString(name, StringEscapeUtils.unescapeJson(StringUtils.unwrap(txt, STRING_QUOTE_CHAR)));
					break;
				case '/':
					try {
						result.putDate(name, parseDate(StringUtils.unwrap(txt, DATE_QUOTE_CHAR)));
					}
					catch (ParseException ex) {
						logger.warn("cannot parse date: " + txt, ex);
					}
					break;
				default:
					// The literals are checked before the number pattern. Here continue acts like
					// break, since nothing follows the switch.
					if ("true".equals(txt)) {
						result.putBoolean(name, true);
						continue;
					}
					else if ("false".equals(txt)) {
						result.putBoolean(name, false);
						continue;
					}
					else if ("null".equals(txt))
						continue;
					if (NUMBER_PATTERN.matcher(txt).find()) {
						try {
							// A '.' selects BigDecimal. Otherwise the value must fit a long, so
							// "9223372036854775808" throws and is logged.
							if (txt.indexOf('.') != -1) {
								result.putDecimal(name, new BigDecimal(txt));
								continue;
							}
							result.putLong(name, Long.parseLong(txt));
						}
						catch (NumberFormatException ex) {
							logger.warn("cannot parse number: " + txt, ex);
						}
					}
					else
						logger.warn("cannot parse {} from map", txt);
			}
		}
		return result;
	}

	/**
	 * 获取的值为保存 token-id 到 cookie 时使用的 domain。
	 *
	 * @return 保存 token-id cookie时使用的 domain
	 */
	public final String getDomain() {
		return domain;
	}

	public final void setDomain(String domain) {
		assertNotInitialized();
		this.domain = StringUtils.trimToEmpty(domain);
	}

	/**
	 * 获取的值为保存 token-id 到 cookie 时使用的 path。
	 *
	 * @return 保存 token-id cookie时使用的 path
	 */
	public final String getPath() {
		return path;
	}

	/**
	 * 设置的值为保存 token-id 到 cookie 时使用的 path。
	 *
	 * @param path 要被设置的保存 token-id cookie时使用的 path
	 */
	public final void setPath(String path) {
		assertNotInitialized();
		// Normalises the path to start with "/": "api" becomes "/api", and blank becomes "/".
		path = StringUtils.trimToEmpty(path);
		if (StringUtils.isBlank(path))
			this.path = DEFAULT_PATH;
		else if (!path.startsWith(DEFAULT_PATH))
			this.path = DEFAULT_PATH + path;
		else
			this.path = path;
	}

	/**
	 * 获取的值为用来加解密 cookie 中 token-id 的密钥名称，密钥从{@link KeyStorage}中读取。
	 *
	 * @return 用来加解密 cookie 中 token-id 的密钥名称
	 */
	public final String getKeyName() {
		return keyName;
	}

	public final void setKeyName(String keyName) {
		assertNotInitialized();
		this.keyName = Validators.notBlank(keyName, "keyName").trim();
	}

	/**
	 * 获取的值为后端保存 token 的滑动过期时间｜单位：秒。
	 *
	 * @return 后端保存 token 的滑动过期时间｜单位：秒
	 */
	public final int getSlide() {
		return slide;
	}

	/**
	 * 设置的值为后端保存 token 的滑动过期时间｜单位：秒。
	 *
	 * @param slide 要被设置的后端保存 token 的滑动过期时间｜单位：秒
	 */
	public final void setSlide(int slide) {
		assertNotInitialized();
		this.slide = Validators.greaterThanOrEqual(slide, "slide", 0);
	}

	private String loadTokenId(RpcRequest request) {
		Validators.notNull(request, "request");
		// A missing cookie is passed on as an empty string.
		String enc = request.getCookies().stream().filter(cookie -> TOKEN_COOKIE_NAME.equals(cookie.getName()))
				.map(RpcCookie::getValue).findAny().orElse("");
		String tokenId;
		try {
			tokenId = CryptographicUtils.decryptWithBase64(enc, KeyStorage.getInstance().getDESKey(getKeyName()));
		}
		catch (CryptographicException ex) {
			logger.warn("cannot decrypt token-id, use empty token-id", ex);
			tokenId = "";
		}
		// Whenever decryption fails or yields nothing, a new id is issued, so the returned id is
		// never empty.
		if (tokenId.isEmpty())
			tokenId = UUID.randomUUID().toString().replace("-", ""); // 实在取不到就生成新的随机 ID
		logger.trace("read token-id: {}", tokenId);
		return tokenId;
	}

	private void saveTokenId(String tokenId, boolean isPersist, RpcResponse response) {
		tokenId = StringUtils.trimToEmpty(tokenId);
		logger.trace("write token-id: {}", tokenId);
		// The cookie is written on every response, so a persistent cookie's one-year age restarts
		// with each call.
		if (!tokenId.isEmpty()) {
			String enc = CryptographicUtils.encryptWithBase64(tokenId, KeyStorage.getInstance().getDESKey(getKeyName()));
			long maxAge;
			if (isPersist)
				maxAge = MINUTES_PER_ONE_YEAR * SECONDS_PER_MINUTE;
			else
				maxAge = -1; // 不设置 maxAge｜会话过期
			response.getCookies().add(new RpcCookie(TOKEN_COOKIE_NAME, enc, // 密文
					maxAge, getDomain(), getPath()));
		}
	}

	/**
	 * 由子类实现，根据 tokenId 加载 token，找不到时应返回{@link AuthenticationToken#guest()}，加载异常则丢出异常。
	 *
	 * @param tokenId 要被加载的 tokenId
	 *
	 * @return 加载到的 Token
	 */
	protected abstract AuthenticationToken loadToken(String tokenId);

	/**
	 * 由子类实现，根据 tokenId 保存 token，保存异常则丢出异常。
	 *
	 * @param tokenId 要被保存的 tokenId
	 * @param token   要被保存的 token
	 */
	protected abstract void saveToken(String tokenId, AuthenticationToken token);

	/**
	 * 当用户从 guest token 变为已登录 token 时，在保存 token 之前调用一次，默认不做任何事。
	 *
	 * @param token 新的登录 token
	 */
	protected void signIn(AuthenticationToken token) {}

	/**
	 * 当用户从已登录 token 变为 guest token 时，在保存 token 之前调用一次，默认不做任何事。
	 *
	 * @param token 旧的登录 token
	 */
	protected void signOut(AuthenticationToken token) {}

	@Override
	protected void before(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext)
			throws Exception {
		super.before(invocation, params, serviceContext);
		String tokenId = loadTokenId(invocation.getRequest());
		// The id may be newly generated, so loadToken must return a guest token for unknown ids
		// rather than null.
		AuthenticationToken token = loadToken(tokenId); // 加载 token
		serviceContext.put(ServiceContext.TOKEN_ID_KEY, tokenId); // 在 serviceContext 中保存 tokenId
		serviceContext.setToken(token); // 在 serviceContext 中保存 token
		logger.trace("loaded token: {}", token);
	}

	@Override
	protected Object done(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext,
			Object result) throws Exception {
		String tokenId = Converter.toString(serviceContext.get(ServiceContext.TOKEN_ID_KEY)); // 在 serviceContext 中取出 tokenId
		AuthenticationToken token = serviceContext.getToken(); // 在 serviceContext 中取出token
		// The stored token is reloaded to compare with the one the call may have replaced. Only
		// the change in guest status counts, so switching from one signed-in user to another fires
		// neither event.
		AuthenticationToken oldToken = loadToken(tokenId); // 根据 tokenId 取出旧 token
		if (oldToken.isGuest() && !token.isGuest()) { // 先进行新旧注册登录判断, 触发注册登录事件
			signIn(token);
			logger.debug("sign-in: {}", token);
		}
		else if (!oldToken.isGuest() && token.isGuest()) { // 先进行新旧注册登录判断, 触发非注册登录事件
			signOut(oldToken);
			logger.debug("sign-out: {}", oldToken);
		}
		// The token is saved before the cookie is written, so if saveToken throws, no cookie is
		// sent.
		saveToken(tokenId, token); // 保存 token
		saveTokenId(tokenId, token.isPersist(), invocation.getResponse()); // 保存 tokenId
		logger.trace("saved token: {}", token);
		return super.done(invocation, params, serviceContext, result); // 父类处理
	}
}
