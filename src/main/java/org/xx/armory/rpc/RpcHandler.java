/*
 * Dispatches RPC requests to plain Java methods. A request is matched against the route table, the
 * route's class is instantiated through its public no-argument constructor, and the target method
 * is found by name. Its arguments are bound from route data, the query string, a form body or the
 * raw body, and the call passes through the configured decorators before the method itself runs.
 * The result is written as a temp-file download or as JSON. Setters work only before initialize,
 * which builds the decorators and the fixed-size executor that handle runs requests on; dispose
 * shuts both down, and failures become bad-request, not-found, access-denied or exception
 * responses.
 */
package org.xx.armory.rpc;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.bindings.ParamAnnotation;
import org.xx.armory.bindings.RawContent;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.BuilderUtils;
import org.xx.armory.commons.LifeCycle;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.http.HttpUtils;
import org.xx.armory.rpc.routing.DeprecatedClassMethodException;
import org.xx.armory.rpc.routing.NoClassMethodException;
import org.xx.armory.rpc.routing.RouteData;
import org.xx.armory.rpc.routing.RouteTable;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.ServiceException;
import org.xx.armory.service.ServiceNotAccessibleException;
import org.xx.armory.service.ServiceNotFoundException;
import org.xx.armory.service.SystemService;
import org.xx.armory.service.TempFileObject;

import static org.xx.armory.commons.Validators.greaterThanOrEqual;
import static org.xx.armory.commons.Validators.notBlank;
import static org.xx.armory.commons.Validators.notNull;
import static org.xx.armory.commons.Validators.validIndex;

/**
 * The RPC request handler.
 * <p>
 * The responsibility of this class is face to route table, module definitions and module instance to
 * process the request and respond the result.
 * <p>
 * The RPC handler processes requests in a thread pool with specified number of threads.
 * While the RpcHandler is disposed, the thread pool is shutdown.
 */
public final class RpcHandler extends AbstractLifeCycle implements LifeCycle {

    private final Logger logger = LoggerFactory.getLogger(RpcHandler.class);

    //
    // 已配置属性
    //

    /**
     * 路由表实例
     */
    private final RouteTable routeTable;

    /**
     * 业务装饰器
     */
    private final List<Decorator> decorators = new ArrayList<>(32);

    /**
     * 并行处理数
     */
    private volatile int parallelism;

    //
    // 内部属性
    //

    /**
     * 线程池
     */
    private volatile ServiceExecutor executor;

    /**
     * 构造处理器
     */
    public RpcHandler() {
        // The route table exists from construction, so setRouteTable merges into it and
        // getRouteTable never returns null; the executor stays null until initialize creates it.
        this.routeTable = new RouteTable();
        this.executor = null;
    }

    /**
     * 将一个throwable转换位可以抛出的异常。
     *
     * @param t 原始throwable对象。
     * @return 返回转换后的异常。
     */
    private static RuntimeException reduceThrowable(Throwable t) {
        notNull(t, "t");


        // Errors and runtime exceptions are thrown from inside this method, so it only returns for
        // checked throwables, which it wraps in IllegalStateException; callers write throw
        // reduceThrowable(ex) so every path visibly ends in a throw.
        if (t instanceof Error) {
            throw (Error) t;
        }

        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }

        return new IllegalStateException("unhandled exception", t);
    }

    /**
     * 执行初始化。
     */
    @Override
    public final void initialize() throws Exception {
        super.initialize();

        // 构建所有装饰器并进行初始化
        List<Decorator> decorators = ConfigurationManager.getConfiguration().getService().getDecorators().stream() //
                .map(s -> (Decorator) BuilderUtils.build(s.getClassName(), s.getFactoryName(), s.properties())) //
                .collect(Collectors.toList());

        // Each decorator is built from its configured class name, factory name and properties,
        // then initialized before any joins the shared list, so an exception while initializing
        // leaves this.decorators without any of them.
        for (Decorator decorator : decorators) {
            decorator.initialize();
        }

        // The list keeps configuration order, which is the order createInvocation applies
        // decorators in; the executor is created after this with the parallelism set before
        // initialize.
        this.decorators.addAll(decorators);

        // 并行任务线程池
        this.executor = new ServiceExecutor(this.parallelism);
    }

    /**
     * 释放资源
     */
    @Override
    public final void dispose() throws Exception {
        // Stops accepting tasks, gives running requests 500 ms to finish, then interrupts what is
        // still running and drops queued requests that never started; decorators are disposed only
        // after the pool has been told to stop.
        this.executor.shutdown();
        if (!this.executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
            this.executor.shutdownNow();
        }

        for (Decorator decorator : this.decorators) {
            decorator.dispose();
        }

        super.dispose();
    }

    /**
     * 返回路由表。
     *
     * @return 返回路由表。
     */
    public final RouteTable getRouteTable() {
        return this.routeTable;
    }

    /**
     * 设置路由表。
     *
     * @param routeTable 路由表。
     */
    public final void setRouteTable(RouteTable routeTable) {
        notNull(routeTable, "routeTable");

        this.assertNotInitialized();

        // Copies the given table's entries into the existing table instead of replacing it, so
        // repeated calls accumulate routes; allowed only before initialize.
        this.routeTable.addAll(routeTable);
    }

    /**
     * 返回线程池中的工作线程。
     */
    public final List<WorkThreadInfo> getWorkThreads() {
        // Takes the executor's current thread list and converts each thread into a WorkThreadInfo
        // carrying its state and stack trace at this moment; needs the executor created by
        // initialize.
        return this.executor.getWorkThreads().stream().map(WorkThreadInfo::new).collect(Collectors.toList());
    }

    /**
     * 返回并行处理度。
     *
     * @return 返回并行处理度。
     */
    public final int getParallelism() {
        return this.parallelism;
    }

    /**
     * 设置并行处理度。并行处理度为 0 时使用处理器数量的两倍。
     *
     * @param parallelism 并行处理度。
     */
    public final void setParallelism(int parallelism) {
        // Must run before initialize because the pool size is fixed there.
        this.assertNotInitialized();

        greaterThanOrEqual(parallelism, "parallelism", 0);
        // Zero means twice the processor count, e.g. 8 processors give 16 threads; negative values
        // are rejected by the check above.
        if (parallelism == 0) {
            parallelism = Runtime.getRuntime().availableProcessors() * 2;
        }
        this.parallelism = parallelism;
    }

    /**
     * 处理RPC请求。
     *
     * @param request        定义出きRPC请求内容的数据对象。
     * @param response       用于返回RPC调用结果的数据对象。
     * @param serviceContext 当前调用的服务器端上下文。
     */
    public CompletableFuture<Void> handle(RpcRequest request, RpcResponse response, ServiceContext serviceContext) {
        this.assertInitialized();

        notNull(request, "request");
        notNull(response, "response");
        notNull(serviceContext, "serviceContext");

        // 系统内建处理请求
        if ("/!threads".equals(request.getPath())) {
            // The built-in thread listing for the path /!threads is answered synchronously on the
            // caller's thread, without route lookup, decorators or the executor, and the returned
            // future is already complete.
            this.writeResult(request, response, new SystemService().threads(serviceContext));
            return CompletableFuture.completedFuture(null);
        }

        // 基于executor进行异步化处理RPC请求
        return CompletableFuture.runAsync(() -> this.processRequest(request, response, serviceContext), this.executor)
                .exceptionally(ex -> {
                    // Any exception from processRequest arrives here wrapped in
                    // CompletionException, which writeException unwraps before choosing a
                    // response; the future then completes normally, unless writeException rethrows
                    // a ResponseException, in which case the returned future completes
                    // exceptionally.
                    this.writeException(request, response, ex);
                    return null;
                });
    }

    /**
     * 直接处理RPC请求。
     *
     * @param request        定义出きRPC请求内容的数据对象。
     * @param response       用于返回RPC调用结果的数据对象。
     * @param serviceContext 当前调用的服务器端上下文。
     */
    private void processRequest(RpcRequest request, RpcResponse response, ServiceContext serviceContext) {
        notNull(request, "request");
        notNull(response, "response");
        notNull(serviceContext, "serviceContext");

        // 寻找请求路由
        var matchResult = this.matchRoute(request);
        // A null match covers both an unknown verb and a path with no route; it becomes
        // ServiceNotFoundException, which writeException maps to a not-found response.
        if (matchResult == null) {
            throw new ServiceNotFoundException("no matched route " + request);
        }

        this.logger.info("matched route for: {} => {}", request, matchResult.getRoute());

        // Class name, method name and required permissions all come from the matched route; the
        // permissions are later exposed to decorators through the invocation.
        String className = matchResult.getRoute().getClassName();
        String methodName = matchResult.getRoute().getMethodName();
        int[] permissions = matchResult.getRoute().getPermissions();

        // 在上下文中放置数据
        serviceContext.put(ServiceContext.ROUTE_KEY, matchResult.getRoute());

        Class<?> clazz;
        Object obj;
        try {
            // A new instance of the route's class is created for every request; a missing class or
            // public no-argument constructor, or a constructor that throws, is reported as
            // NoClassMethodException.
            clazz = Class.forName(className);

            Constructor<?> constructor = clazz.getConstructor();
            if (constructor == null) {
                throw new NoClassMethodException(className, "<init>()");
            }

            constructor.setAccessible(true);

            obj = clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new NoClassMethodException(className, methodName, ex);
        }

        // The method is looked up by name only, so overloaded methods with the same name are not
        // told apart.
        Method method = this.findMethod(clazz, methodName);
        if (method == null) {
            throw new NoClassMethodException(className, methodName);
        }

        // Methods marked @Deprecated are refused even though their route matched.
        if (method.getDeclaredAnnotation(Deprecated.class) != null) {
            throw new DeprecatedClassMethodException(className, methodName);
        }

        // Parameters are bound before the invocation is built and are also stored in the context,
        // so decorators can reach them from either place.
        BoundParamCollection params = this.bindParams(method, matchResult.getRouteData(), request, serviceContext);

        // 在上下文中放置数据
        serviceContext.put(ServiceContext.PARAMS_KEY, params);

        Object result;
        try {
            // 根据调用栈执行方法
            result = this.createInvocation(request, response, obj, method, permissions).execute(params, serviceContext);
        } catch (Throwable ex) {
            // Anything thrown by a decorator or the target method is rethrown unchecked, which
            // fails the executor task so handle's exceptionally step writes the error response.
            throw reduceThrowable(ex);
        }

        // Reached only when the call returned normally; the result is written on the worker
        // thread.
        this.writeResult(request, response, result);
    }

    /**
     * 将方法调用结果写出。
     *
     * @param request  定义出きRPC请求内容的数据对象。
     * @param response 用于返回RPC调用结果的数据对象。
     * @param result   方法调用返回的结果对象。
     */
    private void writeResult(RpcRequest request, RpcResponse response, Object result) {
        // A TempFileObject result is written as a file; any other result, null included, goes to
        // JSON serialization.
        if (result instanceof TempFileObject) {
            RpcWriters.writeTempFileObject(response, (TempFileObject) result);
            return;
        }

        RpcWriters.writeJson(response, result);
    }

    /**
     * 处理异常。
     *
     * @param request  定义出きRPC请求内容的数据对象。
     * @param response 用于返回RPC调用结果的数据对象。
     * @param ex       执行中发生的异常。
     */
    private void writeException(RpcRequest request, RpcResponse response, Throwable ex) {
        notNull(request, "request");
        notNull(response, "response");

        // Only one wrapping layer is removed before the type checks below.
        ex = this.unwrapException(notNull(ex, "ex"));

        // ResponseException is not turned into a status here but rethrown to the caller; for the
        // rest, the first matching instanceof decides the response.
        if (ex instanceof ResponseException) {
            throw (RuntimeException) ex;
        } else if (ex instanceof IllegalArgumentException) {
            this.logger.error("illegal argument(s)", ex);
            response.badRequest();
        } else if (ex instanceof ServiceNotFoundException) {
            this.logger.error("cannot find service", ex);
            response.notFound();
        } else if (ex instanceof ServiceNotAccessibleException) {
            this.logger.error("cannot access service", ex);
            response.accessDenied();
        } else if (ex instanceof ServiceException) {
            this.logger.error("cannot execute service", ex);
            response.exception(ex);
        } else {
            // Unexpected exceptions are logged in full under a tag built from the request's
            // identity hash, e.g. hash 255 gives $ff$, and only that tag goes back in the
            // response, so a reported error can be matched to its log entry.
            int requestIdentity = System.identityHashCode(request);
            String tag = "$" + Integer.toHexString(requestIdentity) + "$";

            this.logger.error("runtime exception at request " + tag, ex);
            response.exception(new IllegalStateException(tag));
        }
    }

    /**
     * 解开包装的异常。
     *
     * @param t 可能被包装的异常对象
     * @return 返回被包装的实际异常对象。
     */
    private Throwable unwrapException(Throwable t) {
        // Removes one layer of CompletionException or InvocationTargetException and returns its
        // cause; null and any other throwable pass through unchanged.
        if (t == null) {
            return null;
        } else if (t instanceof CompletionException) {
            return t.getCause();
        } else if (t instanceof InvocationTargetException) {
            return t.getCause();
        } else {
            return t;
        }
    }

    /**
     * 运用路由表，根据请求动作寻找可以调用的对象和方法。
     *
     * @param request 定义出きRPC请求内容的数据对象。
     * @return 返回给定请求匹配的路由数据。
     */
    private RouteTable.MatchResult matchRoute(RpcRequest request) {
        // Requests with the UNKNOWN verb never reach the route table and so always end as not
        // found.
        if (request.getVerb() != RpcVerb.UNKNOWN) {
            return this.routeTable.find(request.getPath(), request.getVerb());
        }

        return null;
    }

    /**
     * 根据给定的类和方法名，返回将要调用的对象方法。
     *
     * @param clazz      将要调用其方法的类。
     * @param methodName 方法名称。
     * @return 返回命名指定的类方法。
     */
    private Method findMethod(Class<?> clazz, String methodName) {
        if (clazz == null) {
            return null;
        }

        // The name is trimmed and compared case-insensitively against public methods, inherited
        // ones included; the first match in getMethods order wins, and that order is not specified
        // by the JVM.
        methodName = notBlank(methodName, "methodName").trim();

        for (Method method : clazz.getMethods()) {
            if (methodName.equalsIgnoreCase(method.getName())) {
                return method;
            }
        }

        return null;
    }

    /**
     * 根据请求的路径、方法参数列表、查询条件和当前系统上下文，构造模块执行时使用的参数值集。
     *
     * @param moduleMethod 将要构造的模块方法。
     * @param routeData    从URL路径中可以确定的路由信息。
     * @param request      定义出きRPC请求内容的数据对象。
     * @param serviceContext        从调用上下文环境中进行业务处理的上下文信息。
     * @return 构造的模块执行时使用的所有参数值集。
     */
    private BoundParamCollection bindParams(
            Method moduleMethod,
            RouteData routeData,
            RpcRequest request,
            ServiceContext serviceContext
    ) {

        var paramTypes = moduleMethod.getParameterTypes();
        var annotations = moduleMethod.getParameterAnnotations();

        // The method-level RawContent annotation selects the binding mode: without it, values come
        // from route data and the form-encoded query string and body; with it, the raw body is
        // read as bytes.
        var rc = moduleMethod.getAnnotation(RawContent.class);
        if (rc == null) {
            return this.bindFormParams(routeData, paramTypes, annotations, request, serviceContext);
        }

        return this.bindRawParams(routeData, paramTypes, annotations, request, serviceContext);
    }

    /**
     * 构造被Form编码方式传递参数的参数集。
     *
     * @param routeData  从URL路径中可以确定的路由信息。
     * @param paramTypes 参数的类型集合。
     * @param annotations 参数的标注集合。
     * @param request    RPC请求数据。
     * @param sctx 上下文环境对象。
     */
    private BoundParamCollection bindFormParams(
            RouteData routeData,
            Class<?>[] paramTypes,
            Annotation[][] annotations,
            RpcRequest request,
            ServiceContext sctx
    ) {

        notNull(routeData, "routeData");
        notNull(paramTypes, "paramTypes");
        notNull(annotations, "annotations");
        notNull(request, "request");
        notNull(sctx, "ctx");

        BoundParamCollection params = new BoundParamCollection();

        // Form data is decoded once and shared by every parameter of the method.
        Map<String, String> formData = this.getFormData(routeData, request);

        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> paramType = paramTypes[i];
            // isAssignableFrom matches a parameter declared as ServiceContext or any supertype of
            // it, Object included, so such a parameter receives the context under the fixed key
            // __sctx__ instead of a bound value.
            if (paramType.isAssignableFrom(ServiceContext.class)) {
                params.put("__sctx__", sctx);
                continue;
            }

            // Each other parameter is bound from its index, type and annotations against route
            // data and the combined form data.
            Pair<String, Object> nv = this.bindParam(i, paramTypes[i], ParamAnnotation.of(annotations[i]), routeData, formData);
            params.put(nv.getKey(), nv.getValue());
        }

        return params;
    }

    /**
     * 构造被原始编码方式传递参数的参数集。
     *
     * @param routeData  从URL路径中可以确定的路由信息。
     * @param paramTypes 参数的类型集合。
     * @param annotations 参数的标注集合。
     * @param request    RPC请求数据。
     * @param sctx 上下文环境对象。
     */
    private BoundParamCollection bindRawParams(
            RouteData routeData,
            Class<?>[] paramTypes,
            Annotation[][] annotations,
            RpcRequest request,
            ServiceContext sctx
    ) {
        notNull(routeData, "routeData");
        notNull(paramTypes, "paramTypes");
        notNull(annotations, "annotations");
        notNull(request, "request");
        notNull(sctx, "ctx");

        byte[] bytes;

        try {
            // The whole body is read into memory before any parameter is bound, whether or not a
            // byte[] parameter exists.
            bytes = SysUtils.read(request.getInputStream());
        } catch (IOException ex) {
            throw new IllegalStateException("cannot read bytes from input stream", ex);
        }

        BoundParamCollection params = new BoundParamCollection();

        boolean bound = false;

        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> paramType = paramTypes[i];
            if (paramType.isAssignableFrom(ServiceContext.class)) {
                params.put("__sctx__", sctx);
                continue;
            }

            // Only the first byte[] parameter receives the body, keyed by its index, e.g. __1__
            // for the second parameter; later byte[] parameters fall through to normal binding.
            if (paramType.equals(byte[].class) && !bound) {
                bound = true;

                params.put("__" + i + "__", bytes);
                continue;
            }

            // Other parameters can still come from route data, but no form decoding is done for
            // raw-content methods, so the form map is empty.
            Pair<String, Object> nv = this.bindParam(i, paramTypes[i], ParamAnnotation.of(annotations[i]), routeData, Collections.emptyMap());
            params.put(nv.getKey(), nv.getValue());
        }

        return params;
    }

    /**
     * 将一个参数绑定到参数集中。
     *
     * @param i          该参数在参数列表中的序号。以0开始。
     * @param paramType  参数类型。
     * @param annotation 参数上标注的注解对象。
     * @param routeData  从URL路径中可以确定的路由信息。
     * @param postFormData POST (即request-form-data) 请求的表单数据。
     */
    private Pair<String, Object> bindParam(
            int i,
            Class<?> paramType,
            ParamAnnotation annotation,
            RouteData routeData,
            Map<String, String> postFormData
    ) {
        validIndex(i, "i");
        notNull(paramType, "paramType");
        notNull(annotation, "annotation");
        notNull(routeData, "routeData");
        notNull(postFormData, "postFormData");

        String aname;
        String avalue;

        // 如果参数是可以绑定的，则分别获取参数名称和参数值，否则使用__index__的形式指定参数序号和空的参数值
        if (annotation.isBindable()) {
            // Bindable parameters are keyed by their annotation name; others get the positional
            // key __i__ with an empty value, e.g. index 3 becomes __3__, so every method parameter
            // still gets an entry.
            aname = annotation.getName();
            avalue = this.getParamValue(annotation, routeData, postFormData);
        } else {
            aname = "__" + i + "__";
            avalue = "";
        }

        // 将获取的参数值转换为参数类型后加入的参数集中
        return Pair.of(aname, ParamConverters.convert(avalue, paramType));
    }

    /**
     * 寻找一个参数的值。对于普通参数和文本参数进行不同的获取行为。
     *
     * @param annotation 参数上标注的注解对象。
     * @param routeData  从URL路径中可以确定的路由信息。
     * @param postFormData POST (即request-form-data) 请求的表单数据。
     * @return 返回可能找到的参数值。
     */
    private String getParamValue(ParamAnnotation annotation, RouteData routeData, Map<String, String> postFormData) {
        notNull(annotation, "annotation");
        notNull(routeData, "routeData");
        notNull(postFormData, "postFormData");

        // Route data takes precedence over form data; a name missing from both yields the empty
        // string, never null.
        String value = routeData.get(annotation.getName(), null);
        if (value == null) {
            value = postFormData.get(annotation.getName());
        }
        if (value == null) {
            value = "";
        }

        // Non-text parameters are trimmed, e.g. "  42 " becomes "42"; text parameters keep their
        // surrounding whitespace.
        if (!annotation.isText()) {
            value = StringUtils.trimToEmpty(value);
        }

        return value;
    }

    /**
     * 从查询字符串中解析Form编码方式的参数列表。
     *
     * @param request    RPC请求数据。
     * @param routeData  从URL路径中可以确定的路由信息。
     * @return 返回请求携带的表单数据。
     */
    private Map<String, String> getFormData(RouteData routeData, RpcRequest request) {
        notNull(routeData, "routeData");
        notNull(request, "request");

        // Keys are case-insensitive, so a parameter named userId also matches userid in the query
        // string or body.
        Map<String, String> postFormData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        try {
            // Query string values are loaded first; a decoding failure is only logged and binding
            // continues without query values.
            postFormData.putAll(HttpUtils.decodeFormEncoded(request.getQueryString()));
        } catch (IOException ex) {
            this.logger.warn("cannot read parameters from query string", ex);
        }

        // The route's verb, not the request's, decides whether the body is parsed; only PUT, POST
        // and DELETE with a content type containing form-urlencoded are read, and body values
        // overwrite query values with the same name.
        switch (routeData.getRoute().getVerb()) {
            case PUT:
            case POST:
            case DELETE:
                if (StringUtils.containsIgnoreCase(request.getContentType(), "form-urlencoded")) {
                    try {
                        postFormData.putAll(HttpUtils.decodeFormEncoded(request.getBody()));
                    } catch (IOException ex) {
                        // A malformed form body fails the request with IllegalArgumentException,
                        // which writeException turns into a bad-request response.
                        throw new IllegalArgumentException("cannot read parameters from form data", ex);
                    }
                }
                break;
        }

        return postFormData;
    }

    /**
     * 构造方法调用栈对象。
     *
     * @param request    RPC请求数据。
     * @param response   RPC返回数据。
     * @param obj        方法的容器对象。
     * @param method     要调用的方法对象。
     * @param permissions 允许调用的角色权限。
     */
    private Invocation createInvocation(
            RpcRequest request,
            RpcResponse response,
            Object obj,
            Method method,
            int[] permissions
    ) {

        notNull(request, "request");
        notNull(response, "response");
        notNull(obj, "obj");
        notNull(method, "method");
        notNull(permissions, "permissions");

        // Each invocation gets its own copy of the decorator list, so consuming it does not affect
        // other requests running in parallel.
        Deque<Decorator> decorators = new ArrayDeque<>(this.decorators);

        return new Invocation() {

            @Override
            public RpcRequest getRequest() {
                return request;
            }

            @Override
            public RpcResponse getResponse() {
                return response;
            }

            @Override
            public Object getObject() {
                return obj;
            }

            @Override
            public Method getMethod() {
                return method;
            }

            @Override
            public int[] getPermission() {
                return permissions;
            }

            /**
             * 执行方法调用。
             *
             * @return 方法调用的返回值。
             */
            @Override
            public Object execute(BoundParamCollection params, ServiceContext sctx) throws Throwable {
                // Every execute call takes the next decorator from this invocation's copy and
                // hands it this invocation with the params and context; once all have been taken,
                // a further call invokes the target method. With decorators A and B, the first
                // call goes to A, the second to B, the third to the method.
                Decorator decoration = decorators.poll();
                if (decoration != null) {
                    return decoration.execute(this, params, sctx);
                }

                try {
                    // Arguments are passed in the collection's value order, which has to match the
                    // method's parameter order; the target's own exception is rethrown unwrapped
                    // so callers see exactly what the method threw.
                    return method.invoke(obj, params.values().toArray());
                } catch (InvocationTargetException ex) {
                    throw ex.getTargetException();
                }
            }
        };
    }
}
