/*
 * Stand-in for the server search (<services>/coreapp/searchdata) that
 * com.cybetec.services.search.ServerSearch calls. It reads the records ("_<id>" elements) of the
 * template's XML files in the content folder (the edition folder that "path" names) and answers a
 * <Search> of the records found, each with its child records: those whose text holds the "term"
 * (type 1 the whole phrase anywhere, type 2 every word at a word start; case ignored), in a
 * "collection" and in no "exclude" collection when these are given, or those that "articleIds" lists.
 */
package server;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class SearchServer extends Service {

    private final File mContentDir;

    public SearchServer(File contentDir) {
        mContentDir = contentDir;
    }

    @Override
    void serve(Call call) throws Exception {
        String path = call.get("path");
        int services = path != null ? path.indexOf("/services/") : -1;
        if (services < 0 || path.contains("..")) {
            call.json(400, PortalServer.error("path needed"));
            return;
        }
        // .../services/devices/<guid>/<edition>/template.zip: the edition's folder
        String edition = path.substring(services + "/services/".length());
        File dir = new File(mContentDir, edition.substring(0, Math.max(0, edition.lastIndexOf('/'))));
        Map<String, Element> records = new LinkedHashMap<>();
        readRecords(dir, records);

        Set<String> found = new LinkedHashSet<>();
        String ids = call.get("articleIds");
        String term = call.get("term");
        for (Element record : records.values()) {
            String id = record.getTagName().substring(1);
            boolean match = ids != null ? Arrays.asList(ids.trim().split("\\s+")).contains(id)
                    : term != null && matches(record, term.toLowerCase(Locale.ROOT), "1".equals(call.get("type")));
            if (match) {
                String root = id;
                while (records.containsKey("_" + root) && attribute(records.get("_" + root), "P") != null) {
                    root = attribute(records.get("_" + root), "P");
                }
                Element rootRecord = records.get("_" + root);
                if (rootRecord == null || ids == null && !inCollections(rootRecord, call.get("collection"), call.get("exclude"))) {
                    continue;
                }
                found.add(root);
            }
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Search>\n");
        for (String id : found) {
            appendTree(xml, id, records);
        }
        xml.append("</Search>\n");
        call.reply(200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void readRecords(File dir, Map<String, Element> records) throws Exception {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                readRecords(files[i], records);
            } else if (files[i].getName().endsWith(".xml")) {
                NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[i])
                        .getElementsByTagName("*");
                for (int j = 0; j < all.getLength(); j++) {
                    Element element = (Element) all.item(j);
                    if (element.getTagName().startsWith("_") && !records.containsKey(element.getTagName())) {
                        records.put(element.getTagName(), element);
                    }
                }
            }
        }
    }

    /** The record's attributes other than its collections and parent hold its text. */
    private static boolean matches(Element record, String term, boolean phrase) {
        StringBuilder text = new StringBuilder();
        NamedNodeMap attributes = record.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName().substring(1);
            if (!name.equals("C") && !name.equals("P")) {
                text.append(attributes.item(i).getNodeValue().toLowerCase(Locale.ROOT)).append('\n');
            }
        }
        if (phrase) {
            return text.indexOf(term) >= 0;
        }
        for (String word : term.split("\\s+")) {
            if (!Pattern.compile("(^|\\W)" + Pattern.quote(word)).matcher(text).find()) {
                return false;
            }
        }
        return true;
    }

    /** collection and exclude are lists joined by ';'; a record's collections are "name~index;...". */
    private static boolean inCollections(Element record, String collection, String exclude) {
        List<String> names = new ArrayList<>();
        String value = attribute(record, "C");
        for (String entry : value != null ? value.split(";") : new String[0]) {
            names.add(entry.split("~")[0].toLowerCase(Locale.ROOT));
        }
        if (exclude != null) {
            for (String name : exclude.toLowerCase(Locale.ROOT).split(";")) {
                if (names.contains(name)) {
                    return false;
                }
            }
        }
        if (collection == null) {
            return true;
        }
        for (String name : collection.toLowerCase(Locale.ROOT).split(";")) {
            if (names.contains(name)) {
                return true;
            }
        }
        return false;
    }

    private static String attribute(Element record, String name) {
        NamedNodeMap attributes = record.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            if (attributes.item(i).getNodeName().substring(1).equals(name)) {
                return attributes.item(i).getNodeValue();
            }
        }
        return null;
    }

    private static void appendTree(StringBuilder xml, String id, Map<String, Element> records) {
        Element record = records.get("_" + id);
        if (record == null) {
            return;
        }
        xml.append('<').append(record.getTagName());
        NamedNodeMap attributes = record.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            xml.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
        }
        xml.append("/>\n");
        for (Element child : records.values()) {
            if (id.equals(attribute(child, "P"))) {
                appendTree(xml, child.getTagName().substring(1), records);
            }
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\t", "&#9;").replace("\r", "&#13;");
    }
}
