/*
 * Creates a random captcha code, stores it in the caller's token under "__captcha__" and returns a
 * PNG picture of it. The code is first drawn in a large font on an image sized to its string
 * bounds and crossed by a thick line. transform then scales and shears that image onto a small
 * transparent image. randomCode and drawImage are static and public, so they also work with other
 * lengths and sizes.
 */
package org.xx.armory.service.security.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.TempFileObject;
import org.xx.armory.service.security.CaptchaImageProvider;

/**
 * 验证码生成器。
 */
public final class DefaultCaptchaImageProvider implements CaptchaImageProvider {

  /**
   * With 31 symbols, 4 characters give 31^4 = 923,521 possible codes.
   */
  private static final int DEFAULT_CODE_LENGTH = 4;
  /**
   * Output size in pixels that execute passes to drawImage, which rejects a width or height of 10
   * or less.
   */
  private static final int DEFAULT_IMAGE_WIDTH = 60;
  private static final int DEFAULT_IMAGE_HEIGHT = 24;

  private static final AffineTransform IDENTITY_TRANS = new AffineTransform();
  /**
   * Antialiased and without fractional metrics; used only to measure the string bounds in
   * PRIMARY_FONT.
   */
  private static final FontRenderContext PRIMARY_CONTEXT =
    new FontRenderContext(IDENTITY_TRANS, true, false);
  /**
   * The code is drawn at this size, and transform then scales it down to the output image.
   */
  private static final Font PRIMARY_FONT = new Font("Serif", Font.BOLD, 48);

  /**
   * Leaves out I, L, O, 0 and 1; 23 letters and 8 digits make 31 symbols.
   */
  private static final char[] CODE_SET = {'A', 'B', 'C', 'D',
    'E', 'F', 'G', 'H', 'J', 'K', 'M', 'N', 'P', 'Q',
    'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
    '2', '3', '4', '5', '6', '7', '8', '9'};

  private final Logger logger = LoggerFactory.getLogger(DefaultCaptchaImageProvider.class);

  /**
   * 生成一个随机验证码。
   */
  public static String randomCode(final int codeLength) {
    Validators.greaterThan(codeLength, "codeLength", 0);
    StringBuilder sb = new StringBuilder();
    // SecureRandom picks the symbols; the drawing code uses plain Random only for the line and the
    // shear.
    Random rnd = new SecureRandom();
    for (int i = 0; i < codeLength; i++) {
      sb.append(CODE_SET[rnd.nextInt(CODE_SET.length)]);
    }
    return sb.toString();
  }

  /**
   * 绘制一个验证码图像。
   */
  public static byte[] drawImage(final String captchaCode, final int width,
    final int height)
    throws IOException {
    Validators.notBlank(captchaCode, "captchaCode");
    Validators.greaterThan(width, "width", 10);
    Validators.greaterThan(height, "height", 10);
    Random rnd = new Random();
    // 干扰线的相对纵坐标
    double lineY1 = rnd.nextDouble() * 0.4 + 0.3;
    // 验证码字符串边界
    Rectangle2D rect1 = PRIMARY_FONT
      .getStringBounds(captchaCode, PRIMARY_CONTEXT);
    // 验证码原始图像
    BufferedImage imageCode = new BufferedImage((int) rect1.getWidth(),
      (int) rect1.getHeight(),
      BufferedImage.TYPE_INT_RGB
    );
    Graphics2D gCode = imageCode.createGraphics();
    gCode.setColor(Color.WHITE);
    gCode.fillRect(0, 0, (int) rect1.getWidth(), (int) rect1.getHeight());
    gCode.setColor(Color.BLUE);
    gCode.setFont(PRIMARY_FONT);
    gCode.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
      RenderingHints.VALUE_TEXT_ANTIALIAS_ON
    );
    // getY of the string bounds is negative (the ascent above the baseline), so drawing at -getY
    // puts the top of the text at row 0.
    double baseY = -rect1.getY();
    gCode.drawString(captchaCode, 0, (int) baseY);
    int x2 = (int) rect1.getWidth();
    // lineY1 lies in [0.3, 0.7), and y2 mirrors y1 about the middle. For example, lineY1 = 0.4 on
    // a source 50 px high gives y1 = 20 and y2 = 30.
    int y1 = (int) (rect1.getHeight() * lineY1);
    int y2 = (int) (rect1.getHeight() * (1 - lineY1));
    // Three parallel lines one pixel apart make a stroke three pixels thick.
    gCode.drawLine(0, y1, x2, y2);
    gCode.drawLine(0, y1 - 1, x2, y2 - 1);
    gCode.drawLine(0, y1 + 1, x2, y2 + 1);
    gCode.dispose();
    // 验证码图像
    BufferedImage image = new BufferedImage(width,
      height,
      BufferedImage.TYPE_INT_ARGB
    );
    Graphics2D g = image.createGraphics();
    // The fill is fully transparent, so areas outside the sheared text stay see-through in the
    // ARGB PNG.
    g.setColor(new Color(0xFF, 0xFF, 0xFF, 0x00));
    g.fillRect(0, 0, width, height);
    g.drawRenderedImage(imageCode, transform(
      rect1.getWidth(),
      rect1.getHeight(),
      width,
      height
    ));
    g.dispose();
    // 导出二进制
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      ImageIO.write(image, "PNG", output);
      return output.toByteArray();
    }
  }

  /**
   * Scales the text into 90% of w2 and all of h2, then shears it, so that its bottom row moves by
   * w2*0.1 (6 px in a 60x24 image) against its top row. With a negative shear the picture is moved
   * right by w2*0.1 so it stays inside the image.
   */
  private static AffineTransform transform(final double w1, final double h1,
    final double w2, final double h2) {
    // For example, with bounds of 120x56 and a 60x24 target, x scales by 54/120 = 0.45 and y by
    // 24/56 ≈ 0.43, and shearingX = 0.1*60/56 ≈ 0.107, which over a height of 56 gives the 6 px
    // slant.
    final double SHEARING_K = 0.1;
    Random rnd = new Random();
    // The lowest bit of a random int picks the slant direction with even odds.
    boolean shift = (rnd.nextInt() & 0x01) == 0;
    double shearingX = SHEARING_K * w2 / h1;
    return new AffineTransform(
      w2 * (1 - SHEARING_K) / w1,
      0,
      shift ? shearingX : -shearingX,
      h2 / h1,
      shift ? 0 : w2 * SHEARING_K,
      0
    );
  }

  /**
   * The code is put into the token before drawing, so it stays there even when drawing fails and
   * TempFileObject.NONE is returned.
   */
  @Override
  public final TempFileObject execute(final ServiceContext ctx) {
    Validators.notNull(ctx, "ctx");
    String captchaCode = randomCode(DEFAULT_CODE_LENGTH);
    ctx.getToken().putString("__captcha__", captchaCode);
    try {
      return new TempFileObject("captcha-image.png",
        drawImage(captchaCode,
          DEFAULT_IMAGE_WIDTH,
          DEFAULT_IMAGE_HEIGHT
        )
      );
    } catch (IOException ex) {
      logger.error("cannot draw captcha image", ex);
      return TempFileObject.NONE;
    }
  }
}
