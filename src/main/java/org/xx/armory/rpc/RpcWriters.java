/*
 * Fills an RpcResponse with status 200, a content type and a body. The body is either JSON
 * serialized from a result or the content of a temporary file.
 */
package org.xx.armory.rpc;

import java.net.URLConnection;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import org.xx.armory.service.TempFileObject;

/**
 * 将调用结果写入RPC响应的工具。
 */
public final class RpcWriters {

    /**
     * JSON序列化对象。
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module());

    private RpcWriters() {
    }

    /**
     * 将结果以JSON格式写入响应，Optional写出其值或null。
     *
     * @param response RPC响应。
     * @param result   调用结果。
     */
    public static void writeJson(RpcResponse response, Object result) {
        byte[] body;
        try {
            // The shared mapper registers the JDK 8 module, so an Optional is written as its value
            // or null. If serialization fails, the response is left untouched and
            // ResponseException is thrown.
            body = MAPPER.writeValueAsBytes(result);
        } catch (JsonProcessingException ex) {
            throw new ResponseException("cannot write json", ex);
        }

        response.setStatus(200);
        response.setContentType("application/json; charset=utf-8");
        response.setBody(body);
    }

    /**
     * 将临时文件写入响应，内容类型根据文件名推断。
     *
     * @param response RPC响应。
     * @param file     临时文件。
     */
    public static void writeTempFileObject(RpcResponse response, TempFileObject file) {
        // Guesses the type from the file name's extension, so "report.txt" gives "text/plain".
        // Names it cannot recognise fall back to a generic binary type.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        response.setStatus(200);
        response.setContentType(contentType);
        response.setBody(file.getContent());
    }
}
