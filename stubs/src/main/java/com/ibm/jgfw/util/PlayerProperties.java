/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A player's name and organization, read from a player info file:
 * &lt;player&gt;&lt;name&gt;..&lt;/name&gt;&lt;organization&gt;..&lt;/organization&gt;&lt;/player&gt;.
 */
public class PlayerProperties {
	/** The name of the player info file in a player's directory. */
	public static final String FILE_NAME = "player.xml";

	private String name;
	private String organization;

	/** Reads the player info file in the given directory. */
	public void load(File dir) throws Exception {
		try (InputStream in = new FileInputStream(new File(dir, FILE_NAME))) {
			load(in);
		}
	}

	public void load(InputStream in) throws Exception {
		Element player = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		name = getText(player, "name");
		organization = getText(player, "organization");
	}

	private static String getText(Element e, String tag) {
		NodeList list = e.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	public String getName() {
		return name;
	}

	public String getOrganization() {
		return organization;
	}
}
