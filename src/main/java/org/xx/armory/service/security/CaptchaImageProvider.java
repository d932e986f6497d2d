package org.xx.armory.service.security;

import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.TempFileObject;

/**
 * 验证码图片提供者接口。
 */
public interface CaptchaImageProvider {

    /**
     * 生成验证码图片。
     *
     * @param ctx 服务上下文。
     * @return 验证码图片文件。
     */
    TempFileObject execute(ServiceContext ctx);
}
