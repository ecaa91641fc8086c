package fendania.btcontrollereditor;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the controller layouts of a folder: the files named <name>.xml.
 */
public class XMLFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".xml");
	}
}
