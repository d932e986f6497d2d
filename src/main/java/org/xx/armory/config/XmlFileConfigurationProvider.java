/*
 * Parses a configuration XML file with the JDK DOM parser and turns its logging, service, data and
 * security elements into the immutable section objects of a Configuration. load takes the first
 * direct child of the root for each section and passes it to a loader. child, children and attr
 * accept a null element, so a missing section yields empty lists, maps and strings instead of an
 * error. Parse, I/O and number-format errors are rethrown as ConfigurationException naming the
 * file path.
 */
package org.xx.armory.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xx.armory.config.data.DataSourceSection;
import org.xx.armory.config.data.RedisSection;
import org.xx.armory.config.security.AuthenticationSection;

/**
 * 从 XML 文件加载配置的提供者。
 */
public final class XmlFileConfigurationProvider {
    /**
     * Milliseconds used for a redis element whose timeout attribute is missing or blank.
     */
    private static final int DEFAULT_REDIS_TIMEOUT = 2000;

    private final String path;

    /**
     * 使用 XML 文件路径构造提供者。
     *
     * @param path XML 文件路径
     */
    public XmlFileConfigurationProvider(String path) {
        this.path = path;
    }

    /**
     * 解析 XML 文件并返回配置。
     *
     * @return 配置
     * @throws ConfigurationException 如果文件不存在或者格式错误
     */
    public Configuration load() {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(this.path)).getDocumentElement();
            // Only the first logging, service, data or security child is read, and later
            // duplicates are ignored.
            return new Configuration(attr(child(root, "logging"), "level"), loadService(child(root, "service")),
                    loadData(child(root, "data")), loadSecurity(child(root, "security")));
        } catch (ParserConfigurationException | SAXException | IOException | NumberFormatException ex) {
            // NumberFormatException comes from a non-numeric redis timeout, such as timeout="2s".
            // It is wrapped like parse errors so callers see a single exception type.
            throw new ConfigurationException("cannot load configuration: " + this.path, ex);
        }
    }

    private static ServiceSection loadService(Element service) {
        List<DecoratorSection> decorators = new ArrayList<>();
        for (Element decorator : children(service, "decorator")) {
            Map<String, String> properties = new LinkedHashMap<>();
            for (Element property : children(decorator, "property")) {
                properties.put(attr(property, "name"), text(property));
            }
            // A missing class or factory attribute becomes an empty string. A repeated property
            // name keeps its first position but takes the last value.
            decorators.add(new DecoratorSection(attr(decorator, "class"), attr(decorator, "factory"), properties));
        }
        return new ServiceSection(decorators);
    }

    private static DataSection loadData(Element data) {
        Map<String, RedisSection> redis = new LinkedHashMap<>();
        for (Element e : children(data, "redis")) {
            String timeout = attr(e, "timeout");
            // A later redis element with the same name replaces the earlier one. For example,
            // timeout=" 500 " is trimmed by attr and parsed as 500, and an absent timeout gives
            // 2000.
            redis.put(attr(e, "name"), new RedisSection(attr(e, "uri"),
                    timeout.isEmpty() ? DEFAULT_REDIS_TIMEOUT : Integer.parseInt(timeout)));
        }
        Map<String, DataSourceSection> dataSources = new LinkedHashMap<>();
        for (Element e : children(data, "data-source")) {
            dataSources.put(attr(e, "name"), new DataSourceSection(attr(e, "url"), attr(e, "user"), attr(e, "password")));
        }
        return new DataSection(redis, dataSources);
    }

    private static SecuritySection loadSecurity(Element security) {
        // If authentication is absent, attr on null gives an empty salt and an empty default
        // password, so an AuthenticationSection is still built.
        Element authentication = child(security, "authentication");
        Map<String, String> keys = new LinkedHashMap<>();
        for (Element key : children(security, "key")) {
            keys.put(attr(key, "name"), text(key));
        }
        return new SecuritySection(new AuthenticationSection(attr(authentication, "hash-salt"),
                attr(authentication, "default-password")), keys);
    }

    /**
     * 返回指定名称的直接子元素，父元素为 {@code null} 时返回空列表。
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            // Walks direct children only, so same-named elements deeper in the tree are not
            // collected. Text and comment nodes fail the node-type check.
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    /**
     * 返回指定名称的第一个直接子元素，不存在时返回 {@code null}。
     */
    private static Element child(Element parent, String name) {
        List<Element> result = children(parent, name);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * 返回去掉首尾空白的属性值，元素或者属性不存在时返回空字符串。
     */
    private static String attr(Element element, String name) {
        // DOM getAttribute returns an empty string for an absent attribute, so this never returns
        // null.
        return element != null ? element.getAttribute(name).trim() : "";
    }

    /**
     * 返回去掉首尾空白的元素文本。
     */
    private static String text(Element element) {
        return element.getTextContent().trim();
    }
}
