package org.xx.armory.service;

/**
 * 作为调用结果返回的临时文件。
 */
public final class TempFileObject {

    /**
     * 空文件。
     */
    public static final TempFileObject NONE = new TempFileObject("", new byte[0]);

    /**
     * 文件名。
     */
    private final String name;

    /**
     * 文件内容。
     */
    private final byte[] content;

    /**
     * 构造临时文件。
     *
     * @param name    文件名。
     * @param content 文件内容。
     */
    public TempFileObject(String name, byte[] content) {
        this.name = name;
        // The array is kept without copying, so later writes to it by the caller show through
        // getContent.
        this.content = content;
    }

    /**
     * 返回文件名。
     *
     * @return 文件名。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回文件内容。
     *
     * @return 文件内容。
     */
    public byte[] getContent() {
        return this.content;
    }
}
