import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Small shared utilities: the random source, XML documents and whole-file text.
 */
public class u {
	public static Random r = new Random();

	public static Document loadXml(String filename) throws Exception { return loadXml(new File(filename)); }
	public static Document loadXml(File f) throws Exception { return new SAXBuilder().build(f); }

	/**
	 * node is a Document or an Element; gives the first element the xpath selects, or null.
	 */
	public static Element getElement(Object node, String xpath) throws Exception
	{
		return (Element)XPath.selectSingleNode(node, xpath);
	}

	public static Document makeDocument(Element e) { return new Document(e); }

	/**
	 * The raw format adds no whitespace, so a board's CDATA stays its first child.
	 */
	public static void save(File f, Document d) throws Exception
	{
		OutputStream out = new FileOutputStream(f);
		try { new XMLOutputter(Format.getRawFormat()).output(d, out); }
		finally { out.close(); }
	}

	public static void save(File f, String text) throws Exception { Files.write(f.toPath(), text.getBytes("UTF-8")); }

	/**
	 * The whole text, unchanged, so offsets into it stay right.
	 */
	public static String slurp(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }
	public static String slurp(String filename) throws Exception { return slurp(new File(filename)); }

	public static String trimExtension(String name)
	{
		int dot = name.lastIndexOf('.');
		return (dot == -1) ? name : name.substring(0, dot);
	}
}
