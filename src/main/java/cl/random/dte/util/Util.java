/*
 * Static helpers for DTE XML handled both as DOM trees and as raw strings. Strings or files are
 * parsed into namespace-aware documents with external entities turned off. Values are read back by
 * tag name, and documents are written out as flattened or canonical text. Fragments are cut out or
 * replaced by searching for literal tag text, and settings are read from a properties file. The
 * only shared state is the logger, so calls can be made in any order.
 */
package cl.random.dte.util;

import iaik.asn1.UTF8String;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {
    static Logger logger = Logger.getLogger(Util.class);

    /**
     * The bytes come from the platform default charset, and the parser then decodes them according
     * to the XML declaration, or as UTF-8 when there is none.
     */
    public static Document generaDOM(String contenido)
            throws Exception {
        ByteArrayInputStream inSource = new ByteArrayInputStream(contenido
                .getBytes());

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
        docBuilderFactory.setNamespaceAware(true);
        // setFeature throws ParserConfigurationException when the underlying parser lacks a
        // feature, and that propagates to the caller.
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder documentBuilder = docBuilderFactory
                .newDocumentBuilder();
        return documentBuilder.parse(inSource);
    }

    public static Document generaDOM(File f)
            throws Exception {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
        docBuilderFactory.setNamespaceAware(true);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder documentBuilder = docBuilderFactory
                .newDocumentBuilder();
        // try-with-resources closes the stream even when parse throws.
        try (FileInputStream inSource = new FileInputStream(f)) {
            return documentBuilder.parse(inSource);
        }
    }

    /**
     * Encodes the text in the given charset and decodes those bytes as UTF-8. Any failure, such as
     * an unknown charset name, retries with "UTF-8" as the charset.
     */
    public static String convertUtf8(String notUTF8, String encoding)
    {
        try {
            return UTF8String.getStringFromUTF8Encoding(notUTF8.getBytes(encoding));
        } catch (Exception ex) {
            return convertUtf8(notUTF8, "UTF-8");
        }
    }

    public static String convertUtf8(String notUTF8)
    {
        try {
            // Uses the platform default charset for the bytes, and on failure falls back to the
            // two-argument form with UTF-8.
            return UTF8String.getStringFromUTF8Encoding(notUTF8.getBytes());
        } catch (Exception ex) {
            return convertUtf8(notUTF8, "UTF-8");
        }
    }

    public static String replace(String a) {
        return convertUtf8(a);
    }

    /**
     * Strips CR/LF, parses with a prepended ISO-8859-1 declaration, then serializes it again
     * and strips line breaks again. The input must not carry its own XML declaration, because a
     * second declaration is not well-formed.
     */
    public static String format(String xmlDoc) throws Exception {

        String aux = "";
        char realStr[] = xmlDoc.toCharArray();
        for (int i = 0; i < realStr.length; i++) {

            // Only LF and CR are dropped; tabs and spaces stay.
            if (!((realStr[i] == '\n') || (realStr[i] == '\r'))) {
                aux += "" + realStr[i];
            }
        }
        // Characters that ISO-8859-1 cannot represent become '?' in getBytes below, so the
        // declaration and the bytes agree.
        String str = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" + aux;

        ByteArrayInputStream inSource = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
        docBuilderFactory.setNamespaceAware(true);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder documentBuilder = docBuilderFactory
                .newDocumentBuilder();
        Document document = documentBuilder.parse(inSource);

        // Only the root element is serialized, so comments and processing instructions outside it
        // are lost, and whitespace-only text trims to nothing.
        String xml_formated = serialize(document.getDocumentElement());
        // Line breaks written as character references in the source come back as real characters
        // after parsing, and this pass removes them.
        aux = "";
        realStr = xml_formated.toCharArray();
        for (int i = 0; i < realStr.length; i++) {
            if (!((realStr[i] == '\n') || (realStr[i] == '\r'))) {
                aux += "" + realStr[i];
            }
        }
        return aux;
    }

    // Serializes a node and its children, keeping only elements, attributes and trimmed text
    public static String serialize(Node node) {
        String str = "";
        int type = node.getNodeType();
        switch (type) {
            case Node.ELEMENT_NODE: {
                // getNodeName is the qualified name, so prefixes survive, and namespace
                // declarations come back as ordinary xmlns attributes.
                str += "<" + node.getNodeName();

                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null) {
                    int len = attrs.getLength();
                    for (int i = 0; i < len; i++) {
                        // Attributes are written in the order the NamedNodeMap returns, which need
                        // not be the source order.
                        Attr attr = (Attr) attrs.item(i);
                        str += ' ' + attr.getNodeName() + "=\""
                                + escape(attr.getNodeValue()) + '"';
                    }
                }
                str += ">";
                break;
            }
            case Node.TEXT_NODE: {
                // Example: the text "  a  b " becomes "a  b". CDATA, comment and other node types
                // match no case and add nothing themselves, but their children are still visited.
                str += escape(node.getNodeValue().trim());
                break;
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child
                .getNextSibling()) {
            str += serialize(child);
        }
        if (type == Node.ELEMENT_NODE) {
            // An empty element is always written as an open and a close tag, never as a
            // self-closing tag.
            str += "</" + node.getNodeName() + ">";
        }
        return str;
    }

    // The text and attribute values come back decoded from the parser, so they are escaped again
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String formatFinal(String full) {
        // Same line-break removal as in format, but without parsing, so the text does not have to
        // be well-formed.
        String aux = "";
        char realStr[] = full.toCharArray();
        for (int i = 0; i < realStr.length; i++) {

            if (!((realStr[i] == '\n') || (realStr[i] == '\r'))) {
                aux += "" + realStr[i];
            }
        }
        return aux;
    }

    /**
     * The ampersand must be escaped first; otherwise the "&" inside the "&apos;" just produced
     * would become "&amp;apos;".
     */
    public static String replace1(String a) {
        // replaceAll takes regular expressions, but neither pattern has metacharacters, so both
        // match literally.
        return a.replaceAll("&","&amp;").replaceAll("'","&apos;");
    }

    /**
     * Returns the text between the first "<tag>" and the first "</tag>". Only tags written without
     * attributes match. Example: "<a>1</a><a>2</a>" with tag "a" gives "1". When substring throws,
     * for example because the closing tag is missing, the error is logged and null is returned.
     */
    public static String get(String xml, String tag) {
        try {
            String tag1_ = "<" + tag + ">";
            String tag2_ = "</" + tag + ">";
            int ini_ = xml.indexOf(tag1_);
            int fin_ = xml.indexOf(tag2_);
            return xml.substring(ini_ + tag1_.length(), fin_);
        } catch (Exception e) {
            logger.error("Exception",e);
            return null;
        }
    }

    /**
     * Part before the first hyphen: "12345678-9" gives "12345678". With no hyphen, substring(0,
     * -1) throws.
     */
    public static String getRut(String rut) {
        int inicio = rut.indexOf("-");
        return rut.substring(0, inicio);
    }

    /**
     * Part after the first hyphen: "12345678-9" gives "9". With no hyphen, indexOf is -1, so the
     * whole string is returned.
     */
    public static String getDV(String rut) {
        int inicio = rut.indexOf("-");
        return rut.substring(inicio + 1);
    }

    public static String getServerSII() {
        try {
            return getParamConfig("sii.server");
        } catch (Exception e) {
            logger.error("Exception",e);
            return null;
        }
    }

    /**
     * Text of the first child of the first matching element. It is null when there is no match or
     * no child, and for a child element, since getNodeValue is null for elements.
     */
    public static String getAttribute(Document doc, String TAG_XML) {
        try {
            Element tmp = (Element) doc.getElementsByTagName(TAG_XML).item(0);
            return tmp.getFirstChild().getNodeValue();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAttribute(Document doc, String TAG_XML, int pos) {

        // There is no catch here, so an out-of-range pos yields a null item and the
        // NullPointerException reaches the caller.
        Element tmp = (Element) doc.getElementsByTagName(TAG_XML).item(pos);
        return tmp.getFirstChild().getNodeValue();

    }

    public static int getTotalAttribute(Document doc, String TAG_XML) {
        // Counts every matching descendant at any depth.
        return doc.getElementsByTagName(TAG_XML).getLength();
    }


    public static String getAttribute(Element e, String TAG_XML) {
        try {
            // Searches only descendants of e, never e itself.
            return e.getElementsByTagName(TAG_XML).item(0).getFirstChild().getNodeValue();
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getParamConfig(String item) {
        try {
            Properties props = new Properties();
            // The file is opened and parsed again on every call, so edits take effect without a
            // restart. A missing key returns null.
            try (FileInputStream in = new FileInputStream(Config.getRandomConfEmpresa() + "/dte.properties")) {
                props.load(in);
            }
            return props.getProperty(item);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("Exception",ex);
            return null;
        }
    }

    public static Element[] getDTE(Document doc) {
        // All elements named DTE, nested ones included, in document order. With no match the array
        // is empty.
        NodeList nl = doc.getElementsByTagName("DTE");
        logger.debug("Se encontro total=" + nl.getLength());
        Element[] dtes = new Element[nl.getLength()];
        for (int i = 0; i < nl.getLength(); i++) {
            logger.debug("Se encontro el i=" + i);
            dtes[i] = (Element) nl.item(i);
        }
        return dtes;
    }

    public static String toString(Document doc) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Canonical XML comes out as UTF-8 bytes. ISO-8859-1 maps each byte to one char, so
        // getBytes("ISO-8859-1") gives back the same bytes.
        XMLUtils.outputDOMc14nWithComments(doc, baos);
        return baos.toString("ISO-8859-1");
    }

    public static String toString(Element doc) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLUtils.outputDOMc14nWithComments(doc, baos);
        return baos.toString("ISO-8859-1");
    }

    /**
     * The result runs from the first TAG_INI through the end of the first TAG_FIN. Example:
     * "<r><a>1</a></r>" with "<a>" and "</a>" gives "<a>1</a>". TAG_INI may be a prefix such as
     * "<x" so that tags with attributes also match.
     */
    public static String getXml(String CONTENT, String TAG_INI, String TAG_FIN) {
        try {
            String tag1_ = TAG_INI;
            String tag2_ = TAG_FIN;
            int ini_ = CONTENT.indexOf(tag1_);
            int fin_ = CONTENT.indexOf(tag2_);
            return CONTENT.substring(ini_, fin_ + tag2_.length());
        } catch (Exception e) {
            logger.error("Exception",e);
            return null;
        }
    }

    /**
     * Replaces the same span that getXml returns: "<r><a>1</a></r>" with "<a>", "</a>" and "<b/>"
     * gives "<r><b/></r>". If TAG_INI is absent, substring(0, -1) throws, and the error is logged
     * and null returned.
     */
    public static String setXml(String xml, String TAG_INI, String TAG_FIN, String new_xml) {
        try {
            String tag1_ = TAG_INI;
            String tag2_ = TAG_FIN;
            int ini_ = xml.indexOf(tag1_);
            int fin_ = xml.indexOf(tag2_);
            String str1, str2;
            str1 = xml.substring(0, ini_);
            str2 = xml.substring(fin_ + tag2_.length());
            return str1 + new_xml + str2;

        } catch (Exception e) {
            logger.error("Exception",e);
            return null;
        }
    }

    /**
     * Same extraction as get, but failures print a stack trace instead of logging.
     */
    public static String xml_get(String xml, String tag) {
        String aux = null;
        try {
            String tag1_ = "<" + tag + ">";
            String tag2_ = "</" + tag + ">";
            int ini_ = xml.indexOf(tag1_);
            int fin_ = xml.indexOf(tag2_);
            aux = xml.substring(ini_ + tag1_.length(), fin_);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return aux;
    }


    public static String xml_get(String xml, String tag, int pos) {
        String aux = null;
        try {
            String tag1_ = "<" + tag + ">";
            String tag2_ = "</" + tag + ">";
            int ini_ = -1;
            // Starting at -1, each search begins just after the previous hit, so pos 0 is the
            // first occurrence. Example: in "<a>1</a><a>2</a>", pos 1 finds 0 and then 8.
            for (int i = 0; i < pos + 1; i++) {
                ini_ = xml.indexOf(tag1_, ini_ + 1);
            }
            int ini__ = xml.indexOf(tag1_, ini_);

            // The closing tag is the first one after that opening tag: fin is 12 in the example,
            // so substring(11, 12) gives "2".
            int fin_ = xml.indexOf(tag2_, ini_);

            aux = xml.substring(ini__ + tag1_.length(), fin_);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return aux;
    }

    /**
     * Counts opening tags written without attributes. tag becomes part of a regular expression, so
     * regex metacharacters in it are interpreted.
     */
    public static int xml_getTotal(String xml, String tag) {
        String tag1_ = "\\<" + tag + "\\>";
        // Example: "<a>1</a><a>2</a>" splits into "", "1</a>" and "2</a>", and three pieces minus
        // one gives 2.
        String cachos[] = xml.split(tag1_);
        return cachos.length - 1;
    }


    /**
     * Splits at the first two hyphens and reorders, so "DD-MM-YYYY" becomes "YYYYMMDD". Parts are
     * kept as written, without padding.
     */
    public static String getFecha(String f) {
        String dia = f.substring(0, f.indexOf("-"));
        String aux = f.substring(f.indexOf("-") + 1);
        String mes = aux.substring(0, aux.indexOf("-"));
        String anio = aux.substring(aux.indexOf("-") + 1);
        return anio + mes + dia;
    }

    /**
     * Same split as getFecha, but the result keeps hyphens: "DD-MM-YYYY" becomes "YYYY-MM-DD".
     */
    public static String getFecha2(String f) {
        String dia = f.substring(0, f.indexOf("-"));
        String aux = f.substring(f.indexOf("-") + 1);
        String mes = aux.substring(0, aux.indexOf("-"));
        String anio = aux.substring(aux.indexOf("-") + 1);
        return anio + "-" + mes + "-" + dia;
    }

    /**
     * Uses the positional search of xml_get to find the pos-th TAG_INI. It then replaces from
     * there through the first TAG_FIN after it, leaving the other occurrences as they are.
     */
    public static String setXml(String xml, String TAG_INI, String TAG_FIN, String new_xml, int pos) {
        try {
            String tag1_ = TAG_INI;
            String tag2_ = TAG_FIN;
            int ini_ = -1;
            for (int i = 0; i < pos + 1; i++) {
                ini_ = xml.indexOf(tag1_, ini_ + 1);
            }
            int ini__ = xml.indexOf(tag1_, ini_);

            int fin_ = xml.indexOf(tag2_, ini_);

            String str1, str2;
            str1 = xml.substring(0, ini__);
            str2 = xml.substring(fin_ + tag2_.length());
            return str1 + new_xml + str2;

        } catch (Exception e) {
            logger.error("Exception", e);
            return null;
        }
    }

    public static String getTagAttribute(Document doc, String TAG_XML, String ATT) {
        try {
            // Only descendants of the root element are searched, so an attribute on the root
            // itself is not found this way. No match leads to a NullPointerException, which
            // returns null.
            Element element = (Element) doc.getDocumentElement().getElementsByTagName(TAG_XML).item(0);
            return element.getAttribute(ATT);
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getTagAttribute(String xml, String TAG_XML, String ATT) {
        try {
            // Parse errors are caught below as well, so malformed XML also gives null.
            Document doc = generaDOM(xml);
            Element element = (Element) doc.getDocumentElement().getElementsByTagName(TAG_XML).item(0);
            return element.getAttribute(ATT);
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getRand() {
        // Math.random is in [0, 1), so the result runs from 0 to 9999 with no zero padding, for
        // example "7".
        Double rand = Math.random() * 10000;
        return "" + rand.intValue();
    }
    
    public static String replaceEspecial(String a) {
        // Unlike replace1, ampersands are left as they are, so only apostrophes are changed.
        return a.replaceAll("'","&apos;");
    }

}
