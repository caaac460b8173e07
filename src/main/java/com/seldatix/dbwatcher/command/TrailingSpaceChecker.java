/*
 * Reports configuration values that end in a space or a control character. Each ini file from the
 * parsed arguments is loaded as a DwProp with the shared prefix. Every String value whose last
 * char is at most ' ' is printed with its key, and a total over all files is printed at the end.
 */
package com.seldatix.dbwatcher.command;

import com.seldatix.dbwatcher.DbWatcher;
import com.seldatix.dbwatcher.tool.DwProp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public final class TrailingSpaceChecker {

	public static void main(String[] args) throws FileNotFoundException,
			IOException {
		DbWatcher.Arguments arguments = DbWatcher.parse(args);
		Iterator it = arguments.iniFiles.iterator();
		File prefix = arguments.prefix;
		int sum = 0;

		while (it.hasNext()) {
			boolean isError = false;
			File iniFile = (File) it.next();
			System.out.println("Checking " + iniFile);

			DwProp props = new DwProp(iniFile, prefix);
			for (Iterator propIT = props.entrySet().iterator(); propIT
					.hasNext();) {
				Map.Entry entry = (Map.Entry) propIT.next();
				Object value = entry.getValue();
				if (value != null && value instanceof String) {
					String v = (String) value;
					// Empty values are skipped, and the brackets in the output make the trailing
					// character visible.
					if (v.length() > 0 && v.charAt(v.length() - 1) <= ' ') {
						System.out.println("\t" + entry.getKey().toString()
								+ ": [" + entry.getValue().toString() + "]");
						sum += 1;
						isError = true;
					}
				}
			}
			if (isError) {
				System.out.println();
			}
		}
		System.out.println("- Total " + sum + " found from "
				+ arguments.iniFiles.size() + " file(s)");
	}
}
