/*
 * Stand-in for the outside fact extractor that the build's extract target runs. It reads the
 * classes of a jar with ASM and writes their facts as the XML that Cleaner prunes.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class Extract {

	/**
	 * @param access the access flags of a class, field or method
	 * @return its vis attribute: public, protected, private or package
	 */
	private static String vis(int access) {
		if ((access & Opcodes.ACC_PUBLIC) != 0)
			return "public";
		if ((access & Opcodes.ACC_PROTECTED) != 0)
			return "protected";
		if ((access & Opcodes.ACC_PRIVATE) != 0)
			return "private";
		return "package";
	}

	/**
	 * @param args the jar to read and the XML file to write
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("facts");
		Element declarations = root.addElement("declarations");
		final Element classList = declarations.addElement("classList");
		final Element classDetails = declarations.addElement("classDetails");
		final Element relationships = root.addElement("relationships");
		final Element stacks = root.addElement("stacks");
		ZipFile jar = new ZipFile(args[0]);
		Enumeration<? extends ZipEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (!entry.getName().endsWith(".class"))
				continue;
			new ClassReader(jar.getInputStream(entry)).accept(new ClassVisitor(Opcodes.ASM9) {
				String className;
				Element classElement;
				Element ce;

				void relate(String kind, String from, String to) {
					relationships.addElement(kind).addAttribute("from", from).addAttribute("to", to);
				}

				public void visit(int version, int access, String name, String signature,
						String superName, String[] interfaces) {
					className = name;
					classElement = classList.addElement("class").addAttribute("name", name)
							.addAttribute("vis", vis(access));
					ce = classDetails.addElement("ce").addAttribute("name", name);
				}

				// A nested class's header never says private or protected; its own entry does.
				public void visitInnerClass(String name, String outerName, String innerName, int access) {
					if (name.equals(className))
						classElement.addAttribute("vis", vis(access));
				}

				public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
					relate("annotations", className, descriptor);
					return null;
				}

				public FieldVisitor visitField(int access, String name, String descriptor,
						String signature, Object value) {
					ce.addElement("field").addAttribute("name", name).addAttribute("vis", vis(access));
					return null;
				}

				public MethodVisitor visitMethod(int access, String name, String descriptor,
						String signature, String[] exceptions) {
					ce.addElement("method").addAttribute("name", name).addAttribute("vis", vis(access));
					final String method = className + "." + name + descriptor;
					return new MethodVisitor(Opcodes.ASM9) {
						public void visitMethodInsn(int opcode, String owner, String name,
								String descriptor, boolean isInterface) {
							relate("calls", method, owner + "." + name + descriptor);
						}

						public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
							relate("references", method, owner + "." + name);
						}

						public void visitMaxs(int maxStack, int maxLocals) {
							stacks.addElement("stack").addAttribute("method", method)
									.addAttribute("depth", String.valueOf(maxStack));
						}
					};
				}
			}, 0);
		}
		jar.close();
		XMLWriter writer = new XMLWriter(new FileOutputStream(args[1]));
		writer.write(document);
		writer.close();
	}
}
