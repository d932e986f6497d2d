package org.xx.armory.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 事务处理（默认操作）在方法上的标注允许的服务调用维护管理的数据库事务信息。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Transactional {
    /**
     * 只读事务。
     *
     * @return 是否只读事务。
     */
    boolean readOnly() default true;

    /**
     * 是否可串行化事务。
     *
     * @return 是否可串行化事务。
     */
    boolean serializable() default false;
}
