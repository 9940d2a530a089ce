import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class Cleaner {

	/**
	 * @param xmlInput
	 * @throws DocumentException 
	 */
	private static Document parseXml(File xmlInput) throws DocumentException {
		SAXReader reader = new SAXReader();
		Document document = reader.read(xmlInput);
		return document;
	}
	
	@SuppressWarnings("unchecked")
	private static Document deleteNodes(Document document) {
		Element root = document.getRootElement();
		Iterator i = root.elementIterator();
		while(i.hasNext()) {
			Element element = (Element)i.next();
			if (element.getName().equals("relationships")) {
				Element rlnRoot = element;
				Iterator ir = rlnRoot.elementIterator();
				while(ir.hasNext()) {
					Element rlnElement = (Element)ir.next();
					if (rlnElement.getName().equals("calls") ||
							rlnElement.getName().equals("references") ||
							rlnElement.getName().equals("annotations")	)
					{
						rlnElement.detach();
					}
				}
			}
			if (element.getName().equals("declarations")) {
				Element declRoot = element;
				Iterator declIr  = declRoot.elementIterator();
				while(declIr.hasNext()) {
					Element clRoot = (Element)declIr.next();
					if (clRoot.getName().equals("classList")) {
						Iterator ir = clRoot.elementIterator();
						while(ir.hasNext()) {
							Element clElement = (Element)ir.next();
							// A class is kept only if its vis attribute is neither private nor
							// protected.
							if (clElement.attributeValue("vis").equals("private") ||
									clElement.attributeValue("vis").equals("protected")
								) 
							{
								clElement.detach();
							}
						}
					}
					if (clRoot.getName().equals("classDetails")) {
						Iterator ir = clRoot.elementIterator();
						while(ir.hasNext()) {
							Element clElement = (Element)ir.next();
							if (clElement.getName().equals("ce")) {
								Iterator mfeIter = clElement.elementIterator();
								while(mfeIter.hasNext()) {
									Element cfElement = (Element)mfeIter.next();
									if (cfElement.attributeValue("vis").equals("private") ||
											cfElement.attributeValue("vis").equals("protected")
										) 
									{
										cfElement.detach();
									}
								}
							}
						}
					}
				}
			}
			if (element.getName().equals("stacks"))
				element.detach();
		}
		return document;
	}
	
	/**
	 * @param args
	 * @throws DocumentException 
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws DocumentException, IOException, InterruptedException {
		// Only the file name's text before the first dot is kept, so "lib/app.v2.jar" yields "app" and
		// the files become "<tstamp>_app.xml" and so on.
		String[] name = new File(args[0]).getName().split("\\.");
		Date date = new Date();
		// The millisecond timestamp prefixes every file this run creates, so repeated runs on the
		// same input write to different files.
		long tstamp = date.getTime();
		// The rm command lines below are split on whitespace, so the jar's file name must hold no
		// spaces. Ant writes the extracted XML to the -Dout file that is read back below, and its
		// error stream joins its output so that both are drained.
		Process p = new ProcessBuilder("ant", "extract", "-Din", args[0], "-Dout", tstamp + "_" + name[0] + ".xml")
				.redirectErrorStream(true).start();
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String s;
		// drain the process output so it does not block before exiting
		while ((s = stdInput.readLine()) != null)
			;
		// Waiting for ant to exit ensures the extracted XML is complete before it is parsed.
		p.waitFor();
		File xmlInput = new File(tstamp + "_" + name[0] + ".xml");
		Document document = parseXml(xmlInput);
		document = deleteNodes(document);
		XMLWriter writer = new XMLWriter(new FileOutputStream(tstamp + "_" + name[0] + "_pruned" + ".xml"));
		writer.write( document );
		// The writer is closed first so the pruned file is fully written before it is read back
		// for zipping.
		writer.close();
		FileInputStream in = new FileInputStream(tstamp + "_" + name[0] + "_pruned" + ".xml");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tstamp + "_" + name[0] + ".zip"));
		// The archive entry name has no timestamp, so it is "app.xml" inside "<tstamp>_app.zip".
		out.putNextEntry(new ZipEntry(name[0] + ".xml"));
		int count;
		byte[] b = new byte[1024];
		while ((count = in.read(b)) > 0) {
			out.write(b, 0, count);
		}
		out.close();
		in.close();
		Runtime.getRuntime().exec("rm " + tstamp + "_" + name[0] + ".xml");
		Runtime.getRuntime().exec("rm " + tstamp + "_" + name[0] + "_pruned" + ".xml");
		// The archive name is printed so a caller can find the output.
		System.out.println(tstamp + "_" + name[0] +".zip");
	}
}
