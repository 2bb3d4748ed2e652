// Stand-in for the IDE: a launch configuration read from and saved to its .launch file.
package org.eclipse.debug.internal.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LaunchConfiguration implements ILaunchConfigurationWorkingCopy {
	private final File file;
	private final Document document;

	public LaunchConfiguration(File file) throws CoreException {
		this.file = file;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new CoreException(Status.error("Cannot read " + file, e));
		}
	}

	public String getName() {
		return file.getName().replaceFirst("\\.launch$", "");
	}

	private NodeList elements() {
		return document.getDocumentElement().getElementsByTagName("*");
	}

	public Map<String, Object> getAttributes() {
		Map<String, Object> attributes = new HashMap<>();
		for (int i = 0; i < elements().getLength(); i++) {
			Element e = (Element) elements().item(i);
			if (e.getTagName().equals("stringAttribute")) {
				attributes.put(e.getAttribute("key"), e.getAttribute("value"));
			} else if (e.getTagName().equals("booleanAttribute")) {
				attributes.put(e.getAttribute("key"), Boolean.valueOf(e.getAttribute("value")));
			}
		}
		return attributes;
	}

	public String getAttribute(String attributeName, String defaultValue) {
		// An entry of another type gives the default here, while Eclipse throws a CoreException
		// for it.
		return getAttributes().get(attributeName) instanceof String value ? value : defaultValue;
	}

	public boolean getAttribute(String attributeName, boolean defaultValue) {
		return getAttributes().get(attributeName) instanceof Boolean value ? value : defaultValue;
	}

	public ILaunchConfigurationWorkingCopy getWorkingCopy() throws CoreException {
		return new LaunchConfiguration(file);
	}

	public void setAttribute(String attributeName, String value) {
		Element e = document.createElement("stringAttribute");
		for (int i = 0; i < elements().getLength(); i++) {
			if (((Element) elements().item(i)).getAttribute("key").equals(attributeName)) {
				e = (Element) elements().item(i);
			}
		}
		e.setAttribute("key", attributeName);
		e.setAttribute("value", value);
		document.getDocumentElement().appendChild(e);
	}

	public ILaunchConfiguration doSave() throws CoreException {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			throw new CoreException(Status.error("Cannot save " + file, e));
		}
		return new LaunchConfiguration(file);
	}
}
