package eu.fenvatia.serialization.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes an object through XMLEncoder and reads that format back into a bean.
 */
public class XMLSerializer {

    /**
     * Writes obj as XML. The stream is flushed but left open; the caller closes it.
     */
    public static void serialize(Object obj, OutputStream os) throws Exception {
        // XMLEncoder autoflushes on every line and ends with one, so all output has reached os.
        // Its close() would also close os, which belongs to the caller.
        new XMLEncoder(os).writeObject(obj);
        os.flush();
    }

    /**
     * Reads what XMLEncoder wrote into a new instance of clazz (public no-arg constructor). Each
     * child element goes to the setter of the same name (case-insensitive); elements without a
     * setter (such as read-only properties) are skipped, and properties without an element keep
     * the value the constructor gave them. nilable="yes" reads as null, a classname attribute
     * picks the class to create. Lists and arrays take their item type from the setter.
     */
    public static Object deserialize(InputStream is, Class<?> clazz) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Element root = db.parse(is).getDocumentElement();
        return readValue(root, clazz, clazz);
    }

    private static Object readValue(Element elem, Class<?> type, Type genericType) throws Exception {
        if ("yes".equalsIgnoreCase(elem.getAttribute("nilable"))) {
            return null;
        }
        if (elem.hasAttribute("classname")) {
            type = Class.forName(elem.getAttribute("classname"));
            genericType = type;
        }
        String text = elem.getTextContent();
        if (type == String.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text.trim());
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(text.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.trim());
        } else if (type == short.class || type == Short.class) {
            return Short.valueOf(text.trim());
        } else if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(text.trim());
        } else if (type == char.class || type == Character.class) {
            return text.charAt(0);
        } else if (type.isEnum()) {
            return enumValue(type, text.trim());
        } else if (type.isArray()) {
            List<Object> items = readItems(elem, type.getComponentType(), type.getComponentType());
            Object arr = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(arr, i, items.get(i));
            }
            return arr;
        } else if (List.class.isAssignableFrom(type)) {
            // Same rule as XMLEncoder: the item type comes from the declared type, or from the
            // generic superclass of a list subclass.
            Type listType = genericType instanceof ParameterizedType ? genericType : type.getGenericSuperclass();
            Type itemType = ((ParameterizedType) listType).getActualTypeArguments()[0];
            @SuppressWarnings("unchecked")
            Collection<Object> list = type.isInterface() || Modifier.isAbstract(type.getModifiers())
                    ? new ArrayList<Object>() : (Collection<Object>) type.getConstructor().newInstance();
            list.addAll(readItems(elem, rawClass(itemType), itemType));
            return list;
        }
        Object bean = type.getConstructor().newInstance();
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                Method setter = findSetter(type, child.getTagName());
                if (setter != null) {
                    Object value = readValue(child, setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(bean, value);
                    }
                }
            }
        }
        return bean;
    }

    private static List<Object> readItems(Element elem, Class<?> itemClass, Type itemType) throws Exception {
        List<Object> items = new ArrayList<Object>();
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                items.add(readValue((Element) n, itemClass, itemType));
            }
        }
        return items;
    }

    private static Class<?> rawClass(Type type) {
        return type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static Method findSetter(Class<?> type, String propName) {
        for (Method mtd : type.getMethods()) {
            if (mtd.getParameterCount() == 1 && mtd.getName().equalsIgnoreCase("set" + propName)) {
                return mtd;
            }
        }
        return null;
    }
}
