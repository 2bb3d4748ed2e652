// Stand-in for the IDE's C/C++ tools: the build configurations of a project, read from its .cproject.
package org.eclipse.cdt.managedbuilder.core;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IResource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManagedBuildManager {
	/** Null when the project has no readable .cproject. */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		NodeList configurations;
		try {
			configurations = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(resource.getLocation().append(".cproject").toFile()).getElementsByTagName("configuration");
		} catch (Exception e) {
			return null;
		}
		return () -> id -> {
			for (int i = 0; i < configurations.getLength(); i++) {
				Element configuration = (Element) configurations.item(i);
				if (configuration.getAttribute("id").equals(id)) {
					return () -> superClassId -> {
						NodeList options = configuration.getElementsByTagName("option");
						for (int j = 0; j < options.getLength(); j++) {
							Element option = (Element) options.item(j);
							if (option.getAttribute("superClass").equals(superClassId)) {
								// An option with no value attribute gives an empty string here,
								// whereas CDT falls back to its superclass's value.
								return () -> option.getAttribute("value");
							}
						}
						return null;
					};
				}
			}
			return null;
		};
	}
}
